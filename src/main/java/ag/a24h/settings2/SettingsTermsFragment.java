package ag.a24h.settings2;

import ag.a24h.api.Users;

/**
 * Terms of use of the network.
 */
public class SettingsTermsFragment extends SettingsAgreementFragment {

    public SettingsTermsFragment() {
    }

    @Override
    protected String url(Users.Network network) {
        return network.terms;
    }
}
