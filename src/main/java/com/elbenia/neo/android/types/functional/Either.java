package com.elbenia.neo.android.types.functional;

/**
 * This is a partial reimplementation of Haskell's Either type.
 *
 * @param <A> The left parameter. Traditionally this is used to implement an error state
 * @param <B> The right parameter. Traditionally this is used to implement a success state
 */
public class Either<A,B>
{
	/**
	 * The left parameter. Non-null if {@link #isLeft} is true.
	 */
	public final A left;

	/**
	 * The right parameter. Non-null if {@link #isRight} is true.
	 */
	public final B right;

	/**
	 * True if the left parameter (here accessed using {@link #left}) is non-null.
	 */
	public final boolean isLeft;

	/**
	 * True if the right parameter (here accessed using {@link #right}) is non-null.
	 */
	public final boolean isRight;

	/**
	 * Create a new Either instance.
	 *
	 * @param left The left parameter. Traditionally, this is treated as the
	 *             <em>error</em> result.
	 * @param right The right parameter. Traditionally, this is treated as the
	 *              <em>success</em> result.
	 */
	public Either(A left, B right)
	{
		// Exactly one side may be set. Both null or both non-null throws, which keeps isLeft and
		// isRight mutually exclusive.
		if(((left != null) && (right != null))
		   || ((left == null) && (right == null)))
		{
			throw new IllegalArgumentException(String.format(
				"One argument must be null and the other must be non-null. [left: %s right: %s]",
				String.valueOf(left),
				String.valueOf(right)));
		}
		this.left = left;
		this.right = right;

		// The flags are fixed here from whichever side is non-null and never change afterwards.
		if(left != null)
		{
			isLeft = true;
			isRight = false;
		}
		else
		{
			isLeft = false;
			isRight = true;
		}
	}

	@Override
	public String toString()
	{
		return "Either [left=" + left + ", right=" + right + "]";
	}
}
