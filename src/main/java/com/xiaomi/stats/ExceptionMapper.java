/*
 * Maps connection-layer exceptions to ChannelStatsType values for four phases: GSLB lookup,
 * connection, bind and channel. Each method rejects null with a NullPointerException, unwraps an
 * XMPPException's wrapped throwable and takes a numeric code from ConnectionErrors. The GSLB and
 * connection mappers add that code to a base success value. The bind and channel mappers switch on
 * fixed codes. A "SimpleName:message" annotation is attached only for the catch-all types, so
 * specific types carry none.
 */
package com.xiaomi.stats;

import com.xiaomi.push.thrift.ChannelStatsType;
import com.xiaomi.smack.ConnectionErrors;
import com.xiaomi.smack.XMPPException;

import java.net.UnknownHostException;

/**
 * Mapping exception to error type.
 */
final class ExceptionMapper {

	/**
	 * The NullPointerException is the signal callers catch; BindStatsCollector drops its event on
	 * it.
	 */
	private static void checkNotNull(Exception e) {
		if (e == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * Convert XMPPException to {@link ChannelStatsType} and a detail string
	 */
	static ErrorDetail toGslbError(Exception xResult){
		checkNotNull(xResult);

		// The wrapped throwable, when present, is what gets classified and named in the
		// annotation.
		Throwable exception = xResult;
		if (xResult instanceof XMPPException){
			if (((XMPPException)xResult).getWrappedThrowable() != null)
				exception = ((XMPPException)xResult).getWrappedThrowable();
		}

		ErrorDetail errorDetail = new ErrorDetail();
		ChannelStatsType statsType;
		String message = exception.getMessage();
		// The cause's message is used when there is a cause; otherwise the exception's own message
		// is used.
		String causeName = exception.getCause() != null ? exception.getCause().getMessage() : message;
		String annotation = exception.getClass().getSimpleName() + ":" + causeName;

		int errorCode = ConnectionErrors.getErrorCode(exception);
		if (errorCode != 0) {
			// The type is the one whose value equals GSLB_REQUEST_SUCCESS plus the code; a sum
			// with no matching constant yields null from findByValue.
			statsType = ChannelStatsType.findByValue(
					ChannelStatsType.GSLB_REQUEST_SUCCESS.getValue() + errorCode);
			errorDetail.statsType = statsType;
		}
		// A code of 0 or an unmatched sum both end up as GSLB_TCP_ERR_OTHER.
		if (null == errorDetail.statsType)
			errorDetail.statsType = ChannelStatsType.GSLB_TCP_ERR_OTHER;

		if (errorDetail.statsType == ChannelStatsType.GSLB_TCP_ERR_OTHER) {
			errorDetail.annotation = annotation;
		}

		return errorDetail;
	}

	/**
	 * Convert XMPPException to {@link ChannelStatsType} and a detail string
	 */
	static ErrorDetail toConnError(Exception xResult) {
		checkNotNull(xResult);

		Throwable exception = xResult;
		if (xResult instanceof XMPPException){
			if (((XMPPException)xResult).getWrappedThrowable() != null)
				exception = ((XMPPException)xResult).getWrappedThrowable();
		}

		ErrorDetail errorDetail = new ErrorDetail();
        ChannelStatsType statsType;
        int errorCode;
		String message = exception.getMessage();
		String causeName = exception.getCause() != null ? exception.getCause().getMessage() : message;

        errorCode = ConnectionErrors.getErrorCode(exception);
        String annotation = exception.getClass().getSimpleName() + ":" + causeName;

        if (errorCode != 0) {
            // Same offset scheme from CONN_SUCCESS; here an unmatched sum is not replaced, so
            // statsType can stay null.
            statsType = ChannelStatsType.findByValue(
                    ChannelStatsType.CONN_SUCCESS.getValue() + errorCode);
            errorDetail.statsType = statsType;
            if (errorDetail.statsType == ChannelStatsType.CONN_BOSH_ERR) {
                Throwable cause = exception.getCause();
                // A BOSH error whose cause is an UnknownHostException is reported as its own
                // host-lookup type.
                if (cause != null && cause instanceof UnknownHostException) {
                    errorDetail.statsType = ChannelStatsType.CONN_BOSH_UNKNOWNHOST;
                }
            }
        } else errorDetail.statsType = ChannelStatsType.CONN_XMPP_ERR;

		if (errorDetail.statsType == ChannelStatsType.CONN_TCP_ERR_OTHER
				|| errorDetail.statsType == ChannelStatsType.CONN_XMPP_ERR
				|| errorDetail.statsType == ChannelStatsType.CONN_BOSH_ERR) {
			errorDetail.annotation = annotation;
		}

		return errorDetail;
	}

	/**
	 * Convert XMPPException to {@link ChannelStatsType} and a detail string
	 */
	static ErrorDetail toBindError(Exception xResult) {
		checkNotNull(xResult);

		Throwable exception = xResult;
		if (xResult instanceof XMPPException){
			if (((XMPPException)xResult).getWrappedThrowable() != null)
				exception = ((XMPPException)xResult).getWrappedThrowable();
		}

		ErrorDetail errorDetail = new ErrorDetail();
		String message = exception.getMessage();
		// Unlike toChannelError, the bind mapper prefers the cause's message for both the
		// annotation and the item-not-found check.
		if (exception.getCause() != null) {
			message = exception.getCause().getMessage();
		}

		int errorCode;
		errorCode = ConnectionErrors.getErrorCode(exception);
		String annotation = exception.getClass().getSimpleName() + ":" + message;

		// Codes 105, 109, 110, 199 and 499 map to specific bind types; every other code, including
		// 0, maps to BIND_XMPP_ERR.
		switch (errorCode) {
		case 105:
			errorDetail.statsType = ChannelStatsType.BIND_TCP_READ_TIMEOUT;
			break;
		case 109:
			errorDetail.statsType = ChannelStatsType.BIND_TCP_CONNRESET;
			break;
		case 110:
			errorDetail.statsType = ChannelStatsType.BIND_TCP_BROKEN_PIPE;
			break;
		case 199:
			errorDetail.statsType = ChannelStatsType.BIND_TCP_ERR;
			break;
		case 499:
			errorDetail.statsType = ChannelStatsType.BIND_BOSH_ERR;
			// String.valueOf turns a null message into "null", so startsWith cannot throw.
			if (String.valueOf(message).startsWith("Terminal binding condition encountered: item-not-found")) {
				errorDetail.statsType = ChannelStatsType.BIND_BOSH_ITEM_NOT_FOUND;
			}
			break;
		default:
			errorDetail.statsType = ChannelStatsType.BIND_XMPP_ERR;
			break;
		}
		// Only the generic types keep the annotation; timeouts, resets and broken pipes carry
		// none.
		if (errorDetail.statsType == ChannelStatsType.BIND_TCP_ERR
				|| errorDetail.statsType == ChannelStatsType.BIND_XMPP_ERR
				|| errorDetail.statsType == ChannelStatsType.BIND_BOSH_ERR) {
			errorDetail.annotation = annotation;
		}

		return errorDetail;
	}

	/**
	 * Convert XMPPException to {@link ChannelStatsType} and a detail string
	 */
	static ErrorDetail toChannelError(Exception xResult) {
		checkNotNull(xResult);

		Throwable exception = xResult;
		if (xResult instanceof XMPPException){
			if (((XMPPException)xResult).getWrappedThrowable() != null)
				exception = ((XMPPException)xResult).getWrappedThrowable();
		}

		ErrorDetail errorDetail = new ErrorDetail();
		// The exception's own message is used here, not the cause's.
		String message = exception.getMessage();
		int errorCode;
		errorCode = ConnectionErrors.getErrorCode(exception);
		String annotation = exception.getClass().getSimpleName() + ":" + message;

		// The same five codes as toBindError, mapped to channel types.
		switch (errorCode) {
		case 105:
			errorDetail.statsType = ChannelStatsType.CHANNEL_TCP_READTIMEOUT;
			break;
		case 109:
			errorDetail.statsType = ChannelStatsType.CHANNEL_TCP_CONNRESET;
			break;
		case 110:
			errorDetail.statsType = ChannelStatsType.CHANNEL_TCP_BROKEN_PIPE;
			break;
		case 199:
			errorDetail.statsType = ChannelStatsType.CHANNEL_TCP_ERR;
			break;
		case 499:
			errorDetail.statsType = ChannelStatsType.CHANNEL_BOSH_EXCEPTION;
			if (String.valueOf(message).startsWith("Terminal binding condition encountered: item-not-found")) {
				errorDetail.statsType = ChannelStatsType.CHANNEL_BOSH_ITEMNOTFIND;
			}
			break;
		default:
			errorDetail.statsType = ChannelStatsType.CHANNEL_XMPPEXCEPTION;
			break;
		}
		if (errorDetail.statsType == ChannelStatsType.CHANNEL_TCP_ERR
				|| errorDetail.statsType == ChannelStatsType.CHANNEL_XMPPEXCEPTION
				|| errorDetail.statsType == ChannelStatsType.CHANNEL_BOSH_EXCEPTION) {
			errorDetail.annotation = annotation;
		}
		return errorDetail;
	}
}
