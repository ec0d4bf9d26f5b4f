/*
 * Immutable holder for a user id, a token and a token time, made through the nested Builder. Any
 * field may be left null, and isValid reports whether all three are set. FreeTrialPageOpener adds
 * the three values to its upsell URL only when isValid is true.
 */
package com.elbenia.neo.android.types;

public class AuthToken
{
	private final String userId;
	private final String token;
	private final String tokenTime;

	/**
	 * Built with no fields set, so all three values are null and isValid returns false.
	 * FreeTrialPageOpener passes this when the user is not logged in.
	 */
	public static final AuthToken NONE = new AuthToken.Builder()
	                                                  .build();

	/**
	 * Combines the three fields null-safely and in a fixed order. This agrees with equals, which
	 * compares the same three fields with null equal to null.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		result = prime * result + ((tokenTime == null) ? 0 : tokenTime.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AuthToken other = (AuthToken) obj;
		if (token == null)
		{
			if (other.token != null)
				return false;
		}
		else if (!token.equals(other.token))
			return false;
		if (tokenTime == null)
		{
			if (other.tokenTime != null)
				return false;
		}
		else if (!tokenTime.equals(other.tokenTime))
			return false;
		if (userId == null)
		{
			if (other.userId != null)
				return false;
		}
		else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "AuthToken [userId=" + userId + ", token=" + token + ", tokenTime=" + tokenTime + "]";
	}

	public String getUserId()
	{
		return userId;
	}

	public String getToken()
	{
		return token;
	}

	public String getTokenTime()
	{
		return tokenTime;
	}

	/**
	 * A token with any one of the three values still null counts as invalid.
	 */
	public boolean isValid()
	{
		return (userId != null) && (token != null) && (tokenTime != null);
	}

	/**
	 * Setters can be called in any order and repeated, with the last value winning. build applies
	 * no checks.
	 */
	public static class Builder
	{
		private String userId;
		private String token;
		private String tokenTime;

		public Builder userId(String userId)
		{
			this.userId = userId;
			return this;
		}

		public Builder token(String token)
		{
			this.token = token;
			return this;
		}

		public Builder tokenTime(String tokenTime)
		{
			this.tokenTime = tokenTime;
			return this;
		}

		public AuthToken build()
		{
			return new AuthToken(this);
		}
	}

	private AuthToken(Builder builder)
	{
		this.userId = builder.userId;
		this.token = builder.token;
		this.tokenTime = builder.tokenTime;
	}
}
