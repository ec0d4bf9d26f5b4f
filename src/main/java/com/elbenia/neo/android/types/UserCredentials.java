/*
 * Immutable user name, token and membership value. Builder.build refuses to create an instance
 * unless all three are present, and name and token are non-blank. The membership value is treated
 * as a set of bit flags, which hasUserMembership tests against the PREMIUM_MEMBERSHIP constants.
 */
package com.elbenia.neo.android.types;

import android.text.TextUtils;

/**
 * Represents a user credentials after successful sign up or
 * authentication. Note that the use of this credentials is for all
 * intents temporary and should be thrown out as soon as they are no
 * longer needed.
 */
public final class UserCredentials
{
	private final String userName;
	private final String userToken;
	private final Integer userMembership;
	/**
	 * Membership values are bit flags. ANIME is 2 and DRAMA is 4, so a user with both has 6, and
	 * NONE, at 0, has no bits set.
	 */
	public static final int PREMIUM_MEMBERSHIP_NONE = 0;
	public static final int PREMIUM_MEMBERSHIP_ANIME = 2;
	public static final int PREMIUM_MEMBERSHIP_DRAMA = 4;

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userMembership == null) ? 0 : userMembership.hashCode());
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		result = prime * result + ((userToken == null) ? 0 : userToken.hashCode());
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
		final UserCredentials other = (UserCredentials) obj;
		if (userMembership == null)
		{
			if (other.userMembership != null)
				return false;
		}
		else if (!userMembership.equals(other.userMembership))
			return false;
		if (userName == null)
		{
			if (other.userName != null)
				return false;
		}
		else if (!userName.equals(other.userName))
			return false;
		if (userToken == null)
		{
			if (other.userToken != null)
				return false;
		}
		else if (!userToken.equals(other.userToken))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "UserCredentials [userName=" + userName + ", userToken=" + userToken + ", userMembership=" + userMembership + "]";
	}

	public String getUserName()
	{
		return userName;
	}

	public String getUserToken()
	{
		return userToken;
	}

	public Integer getUserMembership()
	{
		return userMembership;
	}

	// TODO: Make the interface for this cleaner.
	public boolean hasUserMembership(int membershipType)
	{
		// Tests a flag with bitwise AND. For membership 6, ANIME (2) gives 6 & 2 = 2, so the
		// result is true. For membership 2, DRAMA (4) gives 2 & 4 = 0, so the result is false.
		// userMembership is never null here because build rejects null.
		return (userMembership & membershipType) != PREMIUM_MEMBERSHIP_NONE;
	}

	/**
	 * Builder class for constructing instances of {@link UserCredentials}
	 */
	public static class Builder
	{
		private String userName;
		private String userToken;
		private Integer userMembership;

		public Builder userName(String userName)
		{
			this.userName = userName;
			return this;
		}

		public Builder userToken(String userToken)
		{
			this.userToken = userToken;
			return this;
		}

		public Builder userMembership(Integer userMembership)
		{
			this.userMembership = userMembership;
			return this;
		}

		/**
		 * Throws IllegalArgumentException before building. A name or token that is empty or only
		 * whitespace, such as "  ", fails the trim check the same as null does.
		 */
		public UserCredentials build()
		{
			if ((userName == null) || TextUtils.isEmpty(userName.trim())
			        || (userToken == null) || TextUtils.isEmpty(userToken.trim())
			        || (userMembership == null))
			{
				throw new IllegalArgumentException("No UserCredential fields may be null or empty");
			}
			return new UserCredentials(this);
		}
	}

	private UserCredentials(Builder builder)
	{
		this.userName = builder.userName;
		this.userToken = builder.userToken;
		this.userMembership = builder.userMembership;
	}
}
