/*
 * Declares an empty class with no fields or methods, so it holds no state.
 */
package com.minelor.spartanwar.thirdparty.kakao;

public class KakaoPostStoryActivity {
}
