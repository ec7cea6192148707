/*
 * Checks NetUtils' AES, Base64, MD5 and URL helpers against JDK Cipher references and fixed
 * expected strings, including the default-key variants the engine uses.
 */
package com.minelor.spartanwar.utils.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtilsTest extends GameTestBase {
	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private static final byte[] IV = "fedcba9876543210".getBytes();
	private static final byte[] TEXT = "{\"gold\":12}".getBytes();

	@Test
	public void aesUsesCbcWithAnIvAndEcbWithoutAndRefusesAWrongKey() throws Exception {
		// Reference ciphers with the same key: CBC with PKCS5 when an IV is given, ECB with PKCS5
		// when it is null.
		Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));

		assertArrayEquals(cbc.doFinal(TEXT), NetUtils.aesEncrypt(TEXT, KEY, IV));
		assertArrayEquals(TEXT, NetUtils.aesDecrypt(cbc.doFinal(TEXT), KEY, IV));
		assertArrayEquals(ecb.doFinal(TEXT), NetUtils.aesEncrypt(TEXT, KEY, null));
		assertArrayEquals(TEXT, NetUtils.aesDecrypt(ecb.doFinal(TEXT), KEY, null));
		// A 5-byte key is no valid AES length, so both directions are expected to return null
		// rather than throw.
		assertNull(NetUtils.aesEncrypt(TEXT, "short".getBytes(), IV));
		assertNull(NetUtils.aesDecrypt(ecb.doFinal(TEXT), "short".getBytes(), null));
	}

	@Test
	public void defaultEncryptionUsesTheEngineKeyAndDecryptsBack() {
		startGame();
		byte[] key = "engine-stand-in!".getBytes();
		String sent = NetUtils.aesDefaultEncrypt("a+b=c", "");
		// The string form returns URL-encoded Base64, so the test undoes urlDecode before the
		// Base64 decryption.
		assertEquals("a+b=c", NetUtils.aesDecryptFromBase64(key, NetUtils.urlDecode(sent)));
		assertEquals("a+b=c", NetUtils.aesDefaultDecrypt(NetUtils.aesEncrypt("a+b=c".getBytes(), key, new byte[16])));
		// The byte overload with null must give the same bytes as the string form, so the output
		// is repeatable from call to call.
		assertArrayEquals(sent.getBytes(), NetUtils.aesDefaultEncrypt("a+b=c".getBytes(), null));
	}

	@Test
	public void base64Md5AndUrlCoding() {
		assertEquals("aGk/Pg==", NetUtils.EncodeBase64("hi?>"));
		// MD5 comes back as uppercase hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", NetUtils.md5Encode("abc"));
		// A space becomes "+", while "&", "=" and the UTF-8 bytes C3 A9 of é are percent-encoded.
		assertEquals("a+b%26c%3D%C3%A9", NetUtils.urlEncode("a b&c=\u00e9"));
		assertEquals("a b&c=\u00e9", NetUtils.urlDecode("a+b%26c%3D%C3%A9"));
		assertArrayEquals("a b".getBytes(StandardCharsets.UTF_8), NetUtils.urlDecode("a+b".getBytes()));
	}
}
