/*
 * Static factories that build TwoTuple and ThreeTuple values, letting the type arguments be
 * inferred from the arguments.
 */
package com.minelor.spartanwar.utils.tuple;

public class Tuple {
	public static <A, B> TwoTuple<A, B> tuple( A a, B b ) {
	    return new TwoTuple<A, B>( a, b );
	}
	
	public static <A, B, C> ThreeTuple<A, B, C> tuple( A a, B b, C c ) {
	    return new ThreeTuple<A, B, C>( a, b, c );
	}
}
