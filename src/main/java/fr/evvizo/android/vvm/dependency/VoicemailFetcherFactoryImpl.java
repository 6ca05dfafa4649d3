/*
 * Hands out a new AsyncImapVoicemailFetcher on each createFetcher call. It looks up the context,
 * the shared executor and the account store from the resolver at that moment.
 */
package fr.evvizo.android.vvm.dependency;

import fr.evvizo.android.vvm.fetch.AsyncImapVoicemailFetcher;
import fr.evvizo.android.vvm.sync.VoicemailFetcher;
import fr.evvizo.android.vvm.util.EmptyMarker;

class VoicemailFetcherFactoryImpl implements VoicemailFetcher {
	final DependencyResolver resolver;
	
	VoicemailFetcherFactoryImpl(DependencyResolver resolver) {
		this.resolver = resolver;
	}
	
	@Override
	public EmptyMarker createFetcher() {
		return new AsyncImapVoicemailFetcher(resolver.getContext(),
				resolver.getExecutorService(), resolver.getAccountStore());	
	}

}
