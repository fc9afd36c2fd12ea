/*
 * Shows the network's privacy document through SettingsAgreementFragment's page.
 */
package ag.a24h.settings2;

import ag.a24h.api.Users;

/**
 * Privacy policy of the network.
 */
public class SettingsPrivacyFragment extends SettingsAgreementFragment {

    public SettingsPrivacyFragment() {
    }

    @Override
    protected String url(Users.Network network) {
        return network.privacy;
    }
}
