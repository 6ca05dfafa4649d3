/*
 * An empty package-private interface; callers cast to OneshotSyncImapHelper to reach the actual
 * operations.
 */
package fr.evvizo.android.vvm.fetch;

interface ImapVoicemailOperations {

}
