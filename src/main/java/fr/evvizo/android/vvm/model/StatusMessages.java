/*
 * Turns a ReturnCode into a user-facing string for the few codes that have one. Each case logs its
 * code, and every other code yields null. Instances just carry a status in a public field.
 */
package fr.evvizo.android.vvm.model;

import android.content.Context;

import fr.evvizo.android.vvm.l.ReturnCode;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

public class StatusMessages {

	private static final FileLogger logger = FileLogger.forClass(StatusMessages.class);

	
	public StatusMessages(ReturnCode status) {
		super();
		this.status = status;
	}

	/**
	 * Public and mutable; the static getStatusMessage below does not read it.
	 */
	public ReturnCode status;
	
	public static String getStatusMessage(Context context, ReturnCode status) {
		// Stays null for SUCCESS, for codes that only log, and for any code not listed, so callers
		// must handle null.
		String statusMsg = null;
		// A null status throws NullPointerException, because a switch on an enum dereferences it.
		switch (status) {
		case SUCCESS:
			logger.debug("Status SUCCESS");
		break;
		case SYSTEM_ERROR:
			logger.debug("Status SYSTEM_ERROR");
			break;
		case SUBSCRIBER_ERROR:
			logger.debug("Status SUBSCRIBER_ERROR");
			break;
		case MAILBOX_UNKNOWN:
			logger.debug("Status MAILBOX_UNKNOWN");
			break;
		case VVM_NOT_ACTIVATED:
			logger.debug("Status VVM_NOT_ACTIVATED");
			break;
		case VVM_NOT_PROVISIONED:
			logger.debug("Status VVM_NOT_PROVISIONED");
			break;
		case VVM_CLIENT_UKNOWN:
			logger.debug("Status VVM_CLIENT_UKNOWN");
			break;
		case VVM_MAILBOX_NOT_INITIALIZED:
			logger.debug("Status VVM_MAILBOX_NOT_INITIALIZED");
			break;
		// These four codes fall through into one branch that formats the code's name into the
		// string. For example, RC_VVM_2EUROS fills deactivate_unknown with "RC_VVM_2EUROS".
		case VVM_DEVICE_UNKWNON:
		case RC_VVM_UNKWNON_OR_DISABLED:
		case RC_VVM_INTIAL_ACTIVATION_DELAY:
		case RC_VVM_2EUROS:
			logger.debug("Status UNKWNON ERROR " + status.toString());
			statusMsg = context.getString(R.string.deactivate_unknown, status.toString());
			break;
		case RC_VVM_ALREADY_ACTIVATED:
			logger.debug("Status RC_VVM_ALREADY_ACTIVATED");
			break;
		case RC_VVM_ACTIVATION_DELAY:
			logger.debug("Status RC_VVM_ACTIVATION_DELAY");
			// The activation-delay code uses deactivate_wait, which takes no format argument.
			statusMsg = context.getString(R.string.deactivate_wait);
			break;
		case RC_VVM_2EUROS_NO_DATA:
			logger.debug("Status RC_VVM_2EUROS_NO_DATA");
			// This gives the same string as the fall-through group, but has its own log line.
			statusMsg = context.getString(R.string.deactivate_unknown, status.toString());
			break;
		}
		return statusMsg;
	}

	
}
