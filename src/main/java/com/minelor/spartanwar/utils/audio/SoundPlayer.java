/*
 * Plays sound effects through one SoundPool. It caches the sample id loaded for each path in
 * mPathSoundIdMap and every stream id started for a path in mPathStreamIDsMap. Volume changes and
 * stops walk the stream map. purge releases the pool and nulls the fields, so any later call
 * throws NullPointerException; end releases the pool and builds a fresh one instead.
 */
package com.minelor.spartanwar.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SoundPlayer 
{
    private static final String TAG = "SoundPlayer";

    /**
     * Cached for a path whose load threw, so preloadEffect returns it again without retrying until
     * unloadEffect removes the entry.
     */
    private static final int INVALID_SOUND_ID = -1;
    private static final int SOUND_PRIORITY = 1;
    private static final int SOUND_QUALITY = 5;
    private static final float SOUND_RATE = 1.0f;
    private static final int INVALID_STREAM_ID = -1;
    private Context mContext;
	private SoundPool mSoundPool;
	private float mLeftVolume;
	private float mRightVolume;
	private HashMap<String, Integer> mPathSoundIdMap;
	private HashMap<String, ArrayList<Integer>> mPathStreamIDsMap;
	private SoundPool.OnLoadCompleteListener mLoadCompleteListener;

	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;

	  public SoundPlayer(Context context)
	  {
		  this.mContext = context;
		  initData();
	  }
	  
	  private void initData()
	  {
	    mPathStreamIDsMap = new HashMap<String, ArrayList<Integer>>();
	    mPathSoundIdMap = new HashMap<String, Integer>();
	    mLoadCompleteListener = null;
	    mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
	    mLeftVolume = 0.5f;
	    mRightVolume = 0.5f;
	  }
	  
	public int createSoundIdFromAsset(String path)
	{
		int id = INVALID_SOUND_ID;
		try
		{
			// A path starting with '/' is loaded as a file and any other path is opened from the
			// app's assets; any exception, such as a missing asset, is logged and -1 is returned.
			if (path.startsWith("/"))
			{
				id = mSoundPool.load(path, SOUND_PRIORITY);
			}
			else
			{
				AssetFileDescriptor assetFileDescritor = this.mContext.getAssets().openFd(path);
				id = mSoundPool.load(assetFileDescritor, SOUND_PRIORITY);
				assetFileDescritor.close();
			}
		}
		catch (Exception e)
		{
			DebugUtil.LogException(TAG, e);
		}

		return id;
	}

	public void end()
	{
		mSoundPool.release();

		mPathStreamIDsMap.clear();
		mPathSoundIdMap.clear();

		initData();
	}

	public float getEffectsVolume()
	{
		// Average of the two channels, e.g. 0.2 and 0.6 give 0.4; after setEffectsVolume both
		// channels hold the same value.
		return (this.mLeftVolume + this.mRightVolume) / 2;
	}

	public void pauseAllEffects()
	{
		mSoundPool.autoPause();
	}

	public void pauseEffect(int pStreamID)
	{
		mSoundPool.pause(pStreamID);
	}

	public int playEffect(final String path, final boolean isLoop)
	{
		int streamID = INVALID_STREAM_ID;
		Integer soundID = mPathSoundIdMap.get(path);
		if (soundID != null) 
		{
			// A path cached as -1 after a failed load skips this block, plays nothing and returns
			// -1.
			if (soundID != INVALID_SOUND_ID) 
			{
				// A loop value of -1 repeats until stopped and 0 plays once; the stream id is
				// recorded under the path so volume and stop calls can reach it.
				streamID = mSoundPool.play(soundID, mLeftVolume, mRightVolume, SOUND_PRIORITY, isLoop ? -1 : 0, SOUND_RATE);

				ArrayList<Integer> list = mPathStreamIDsMap.get(path);
				if (list == null) 
				{
					list = new ArrayList<Integer>();
					mPathStreamIDsMap.put(path, list);
				}

				list.add(Integer.valueOf(streamID));
			}

		}

		else 
		{
			// On a path's first use its load is only started, so this call returns -1, and the
			// stream id of the later play never reaches the caller.
			final int id = preloadEffect(path);
			if (id != INVALID_SOUND_ID) 
			{
				// Play the effect once its own sample has finished loading; other samples go to
				// the listener set before, whose first play may still be waiting
				final SoundPool.OnLoadCompleteListener previous = mLoadCompleteListener;
				mLoadCompleteListener = new SoundPool.OnLoadCompleteListener()
				{
					public void onLoadComplete(SoundPool soundPool,	int sampleId, int status)
					{
						if (sampleId != id)
						{
							if (previous != null)
								previous.onLoadComplete(soundPool, sampleId, status);
						}
						else if (status == 0)
							playEffect(path, isLoop);
					}
				};
				mSoundPool.setOnLoadCompleteListener(mLoadCompleteListener);
			}
		}

		return streamID;
	}
	
	
	public int preloadEffect(String path)
	{
		Integer id = mPathSoundIdMap.get(path);
		if (id == null)
		{
			// The result is cached even when it is -1, and SoundPool.load returns the id before
			// the sample has finished loading.
			id = Integer.valueOf(createSoundIdFromAsset(path));
			mPathSoundIdMap.put(path, id);
		}

		return id;
	}

	public void purge()
	{
		mSoundPool.release();

		mPathStreamIDsMap.clear();
		mPathSoundIdMap.clear();

		this.mSoundPool = null;
		this.mPathStreamIDsMap = null;
		this.mPathSoundIdMap = null;
		this.mContext = null;
	}

	public void resumeAllEffects() 
	{
		mSoundPool.autoResume();
	}

	public void resumeEffect(int pStreamID) 
	{
		mSoundPool.resume(pStreamID);
	}

	public void setEffectsVolume(float volume)
	{
		// Clamped to the range 0 to 1, e.g. 1.7 becomes 1.0, and then applied to every tracked
		// stream and to later plays.
		if (volume < 0.0F)
			volume = 0.0F;
		if (volume > 1.0F)
			volume = 1.0F;

		this.mRightVolume = (this.mLeftVolume = volume);
		if (!this.mPathStreamIDsMap.isEmpty()) 
		{
			for (Map.Entry<String, ArrayList<Integer>> entry : mPathStreamIDsMap.entrySet()) 
			{
				for (int streamID : entry.getValue()) 
				{
					mSoundPool.setVolume(streamID, this.mLeftVolume,
							this.mRightVolume);
				}
			}

		}
	}
	
	public void stopAllEffects()
	{
		try 
		{
			if (!this.mPathStreamIDsMap.isEmpty()) 
			{
				for (Map.Entry<String, ArrayList<Integer>> entry : this.mPathStreamIDsMap.entrySet()) 
				{
					for (int streamID : entry.getValue()) 
					{
						mSoundPool.stop(streamID);
					}
				}

			}
		}

		catch (Exception e) 
		{
			DebugUtil.LogException(TAG, e);
		}

		// Runs even when a stop threw, so no stream ids stay tracked; the sample cache is kept, so
		// later plays do not reload.
		this.mPathStreamIDsMap.clear();
	}

	public void stopEffect(int pStreamID)
	{
		mSoundPool.stop(pStreamID);

		for (String key : mPathStreamIDsMap.keySet())
		{
			if (mPathStreamIDsMap.get(key).contains(Integer.valueOf(pStreamID)))
			{
				// Removes by the index that indexOf finds, so the stream id is never taken as a
				// list index; only the first list holding it changes, and an emptied list keeps
				// its key.
				mPathStreamIDsMap
						.get(key)
						.remove(mPathStreamIDsMap.get(key).indexOf(Integer.valueOf(pStreamID)));
				break;
			}
		}
	}

	public void unloadEffect(String path) 
	{
		ArrayList<Integer> listStreamIDs = mPathStreamIDsMap.get(path);
		if (listStreamIDs != null) 
		{
			for (int streamID : listStreamIDs) 
			{
				mSoundPool.stop(streamID);
			}

		}

		mPathStreamIDsMap.remove(path);

		// Dropping the cache entry, even one that holds -1, makes the next preload or play load
		// the path again.
		Integer pSoundID = mPathSoundIdMap.get(path);
		if (pSoundID != null && pSoundID != INVALID_SOUND_ID) 
		{
			mSoundPool.unload(pSoundID.intValue());
		}

		mPathSoundIdMap.remove(path);
	}
}
