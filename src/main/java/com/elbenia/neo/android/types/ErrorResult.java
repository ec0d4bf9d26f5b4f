package com.elbenia.neo.android.types;

/**
 * An error handle thrown by the API
 */
public class ErrorResult
{
	private final String message;
	private final ErrorType error;

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((error == null) ? 0 : error.hashCode());
		result = prime * result + ((message == null) ? 0 : message.hashCode());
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
		final ErrorResult other = (ErrorResult) obj;
		// Enum constants are singletons, so comparing references is enough here.
		if (error != other.error)
			return false;
		if (message == null)
		{
			if (other.message != null)
				return false;
		}
		else if (!message.equals(other.message))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ErrorResult [message=" + message + ", error=" + error + "]";
	}

	public String getMessage()
	{
		return message;
	}

	public ErrorType getError()
	{
		return error;
	}

	public static class Builder
	{
		private String message;
		private ErrorType error;

		public Builder message(String message)
		{
			this.message = message;
			return this;
		}

		public Builder error(ErrorType error)
		{
			this.error = error;
			return this;
		}

		public ErrorResult build()
		{
			return new ErrorResult(this);
		}
	}

	public static enum ErrorType
	{
		/**
		 * A required parameter value is missing.
		 */
		BAD_PARAMETER_MISSING_VALUE,
		/**
		 * A parameter value is invalid.
		 */
		BAD_PARAMETER_INVALID_VALUE,

		/**
		 * Api token must be supplied
		 */
		AUTHORIZATION_LOGIN_REQUIRED,
		AUTHORIZATION_NO_PERMISSION,
		/**
		 * User has reached their personal maximum number of objects in this
		 * category
		 */
		AUTHORIZATION_LIMIT_REACHED,
		/**
		 * User may not add duplicates to the collection
		 */
		AUTHORIZATION_NO_DUPLICATES,
		/**
		 * App version obsoleted
		 */
		AUTHORIZATION_VERSION_OBSOLETED,
		/**
		 * Received a null response from the server
		 */
		NULL_RESPONSE,
		/**
		 * Unable to parse server response.
		 */
		PARSE,

		OTHER;

		/**
		 * Maps the server's exception name and numeric code to a constant. Unknown names, unknown
		 * codes and a null name all give OTHER. For example, ("AuthorizationException", 3) gives
		 * AUTHORIZATION_LIMIT_REACHED.
		 */
		public static ErrorType getError(String exception, int errorCode)
		{
			// The literal goes first so that a null exception name compares false instead of
			// throwing.
			if ("BadParameterException".equals(exception))
			{
				switch (errorCode)
				{
					// Bad-parameter codes start at 0.
					case 0:
						return BAD_PARAMETER_MISSING_VALUE;
					case 1:
						return BAD_PARAMETER_INVALID_VALUE;
					default:
						return OTHER;
				}
			}
			else if ("AuthorizationException".equals(exception))
			{
				switch (errorCode)
				{
					// Authorization codes start at 1, so code 0 falls through to OTHER.
					case 1:
						return AUTHORIZATION_LOGIN_REQUIRED;
					case 2:
						return AUTHORIZATION_NO_PERMISSION;
					case 3:
						return AUTHORIZATION_LIMIT_REACHED;
					case 4:
						return AUTHORIZATION_NO_DUPLICATES;
					case 5:
						return AUTHORIZATION_VERSION_OBSOLETED;
					default:
						return OTHER;
				}
			}
			else
			{
				return OTHER;
			}
		}
	}

	private ErrorResult(Builder builder)
	{
		this.message = builder.message;
		this.error = builder.error;
	}
}
