/*
 * Shows the support and about screen: provider contacts, account and device details, and buttons
 * for the legal pages, self-update and the speed test. A spinner stays visible while fresh network
 * data is requested. Success and failure both end in showSupport, which fills the texts from the
 * cached Users state and hides the spinner. Each legal button opens Settings2Activity on its own
 * page and is hidden when its text is missing. The update button first checks for an update and
 * then opens SelfUpdateActivity.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

public class SettingsSupportFragment extends Base24hFragment {
    // класс фрагмента Поддержка и о приложении


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_support, container, false);
        mMainView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        // On success, only the remote field is copied into the cached network, so showSupport
        // reports the fresh value.
        Users.networkReal(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                if ( Users.network != null && network != null )
                    Users.network.remote = network.remote;
                // An IllegalStateException while filling the view is logged rather than thrown
                // from the callback.
                try {
                    showSupport();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(int netError, Message error) {
                // A failed request still fills the screen from whatever network data is already
                // cached.
                try {
                    showSupport();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });

        init();
        mMainView.findViewById(R.id.agreement_button).setOnClickListener(view -> {
            Intent intent = new Intent( getActivity(), Settings2Activity.class);
            // Pages 601, 602 and 603 pick the agreement, terms and privacy pages in
            // Settings2Activity.
            intent.putExtra("page", 601);
            if( getActivity() != null )
                 getActivity().startActivityForResult(intent,1);
        });

        // Each legal button is hidden when its text is null or empty. When no network is cached,
        // all three stay visible.
        if( Users.network != null) {
            if (Users.network.agreement == null || Users.network.agreement.isEmpty()) {
                mMainView.findViewById(R.id.agreement_button).setVisibility(View.GONE);
            }
            if (Users.network.terms == null || Users.network.terms.isEmpty())
                mMainView.findViewById(R.id.regulation_button).setVisibility(View.GONE);
            if (Users.network.privacy == null || Users.network.privacy.isEmpty())
                mMainView.findViewById(R.id.privacy).setVisibility(View.GONE);
        }

        mMainView.findViewById(R.id.regulation_button).setOnClickListener(view -> {
            Intent intent = new Intent( getActivity(), Settings2Activity.class);
            intent.putExtra("page", 602);
            if( getActivity() != null )
                 getActivity().startActivityForResult(intent,1);
        });
        mMainView.findViewById(R.id.privacy).setOnClickListener(view -> {
            Intent intent = new Intent( getActivity(), Settings2Activity.class);
            intent.putExtra("page", 603);
            if( getActivity() != null )
                 getActivity().startActivityForResult(intent,1);
        });

        mMainView.findViewById(R.id.update_button).setOnClickListener(view -> selfUpdate());
        // The update button is shown only when the self_update flag is set in resources.
        mMainView.findViewById(R.id.update_button).setVisibility( getResources().getBoolean(R.bool.self_update)? View.VISIBLE: View.GONE);

        // The speed test gets a click handler only when a non-empty URL exists; otherwise the
        // button is hidden.
        if(( Users.network != null) && (Users.network.speedTestUrl != null) && ( !Users.network.speedTestUrl.isEmpty() ) )
            mMainView.findViewById(R.id.speed_test_button).setOnClickListener(view -> speedTest());
        else
            mMainView.findViewById(R.id.speed_test_button).setVisibility( View.GONE);


        mMainView.findViewById(R.id.agreement_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.regulation_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.privacy).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.update_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.speed_test_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        return mMainView;
    }

    /**
     * The provider comes from the user first and then from the network. When neither the user's
     * provider nor the network is present, the host activity is finished.
     */
    private void showSupport() {
        Users.Provider prov = ((Users.user == null)? null :Users.user.provider );
        if( prov == null ){
            if( Users.network == null ) {
                if( getActivity() != null )
                    getActivity().finish();
            }else
                prov = Users.network.provider;
        }
        try {
            String text_provide;
            if( prov == null ) {
                // With no provider, contacts come from the network's default support entry, or are
                // empty when that entry is absent.
                String email = Users.network.default1 ==null ? "" : Users.network.default1.support.email;
                String phone = Users.network.default1 ==null ? "" : Users.network.default1.support.phone;
                // The "or" joiner is used only when both email and phone are non-empty. Example:
                // an empty email gives "" whatever the phone is.
                String or_ = ((email.equals("") || phone.equals(""))? "":getString(R.string.settings_provider_info_or));
                text_provide = getResources().getString(R.string.settings_provider_info, "", email, or_, phone);
            }else{
                // The provider's own support email and phone win, and each null one falls back to
                // the default entry separately.
                String email = (prov.landing.support.email == null? (Users.network.default1 == null ? "" : Users.network.default1.support.email):  prov.landing.support.email);
                String phone = (prov.landing.support.phone == null ? (Users.network.default1 == null ? "" : Users.network.default1.support.phone): prov.landing.support.phone);
                String or_ = ((email.equals("") || phone.equals(""))? "":getString(R.string.settings_provider_info_or));
                text_provide = getResources().getString(R.string.settings_provider_info,
                        prov.name,
                        email,
                        or_,
                         phone);
            }
            Spanned spanned_provide = Html.fromHtml( text_provide );
            ((TextView)mMainView.findViewById(R.id.support_provide_info)).setText(spanned_provide);

            // The info template is filled with the account name, device model, stream type, proxy
            // yes/no, remote value, app version and tariff line.
            String text = getResources().getString(R.string.settings_info,
                        userName(),
                        DeviceName.getDeviceName(),
                        Channel.Stream.streamType().name,
                        getString( (prov == null || prov.proxy == null || prov.proxy.isEmpty()) ? R.string.proxy_no : R.string.proxy_yes ),
                         ((Users.network==null) ? "" : Users.network.remote),
                        String.format("%.3f", ((float)getResources().getInteger(R.integer.ver))/1000).replace(",","."  ),
                        (DataMain.instance().getBase() == null)? getString(R.string.settings_tarif_no) :DataMain.instance().getBase().packet.name+"</b><br/>\n"+ getString(R.string.settings_packages_on_to, TimeFunc.dayHumanFormat().format(TimeFunc.parse(DataMain.instance().getBase().endAt))));

            Log.i(TAG, text);


            Spanned spanned = Html.fromHtml( text );
            ((TextView)mMainView.findViewById(R.id.support_info)).setText(spanned);

        }catch (NullPointerException  | IllegalArgumentException e) {
            e.printStackTrace();
        }

        mMainView.findViewById(R.id.loader).setVisibility(View.GONE);
    }

    private void speedTest() {
        // The dialog needs the host activity as an EventsActivity. Closing it sends the
        // "metrics_back" action.
        SpeedTestDialog speedTestDialog = new SpeedTestDialog((EventsActivity) getActivity());
        speedTestDialog.show();
        speedTestDialog.setOnDismissListener(di -> action("metrics_back", 0));

    }
    private void selfUpdateStart() {
        if( getActivity() != null )
            startActivityForResult(new Intent(getActivity(), SelfUpdateActivity.class), 1);
    }

    private void selfUpdate() {
        // скачиваем обновление приложения
        App.checkUpdate(new App.AppLoader() {
            // Both callbacks return early when the fragment has no activity, so no update screen
            // or alert is shown after leaving.
            @Override
            public void onLoad(App app) {
                if( getActivity() == null ) return;
                selfUpdateStart();
            }
            @Override
            public void onError(int netError, Message error) {
                if( getActivity() == null ) return;
                DialogTools.alert(getString(R.string.updateApp), getString(R.string.error_update), null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the account line. By default the phone number, or the username when phone is null,
     * goes through the phone mask. A guest is shown as "#" plus id, and the provider mask can
     * override the phone form. Login-based auth returns a contract line instead. An empty result
     * falls back to the id.
     */
    private String userName() {
        String name = "";
        {
            String phoneMaskText = getString(R.string.phone_mask_text);
            // This writes the username back into the shared user object, so later reads see it as
            // the phone.
            if( Users.user.phone == null )
                Users.user.phone = Users.user.username;
            name += GlobalVar.maskedText(phoneMaskText, Users.user.phone, '0');
            if (Users.user.is_guest) {
                name = "#" + Users.user.id;
            } else if( WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask))
                if ( Users.network.provider != null && Users.network.provider.phoneMask != null)
                    name = GlobalVar.maskedText( Users.network.provider.phoneMask.replaceAll("\\d","*"), Users.user.phone, '*');
            if (GlobalVar.GlobalVars().getAuthType() == GlobalVar.AuthType.login) {
                String login_mask_txt = getString(R.string.app_auth_mask);
                String pref = WinTools.getContext().getString(R.string.app_pref);
                Log.i(TAG, "pref:" + pref);
                Log.i(TAG, "username:" + Users.user.username);
                if( Users.network.provider != null ) {
                    // The "{prv}" slot in the prefix is filled with the provider id, or left empty
                    // when there is no provider, before the prefix is stripped from the username.
                    pref = pref.replace("{prv}", String.valueOf(Users.network.provider.id));
                    Log.i(TAG, "pref :" + Users.network.provider.id);
                }else{
                    Log.i(TAG, "pref :null");
                    pref = pref.replace("{prv}", "");
                }


               String username = Users.user.username.replace(pref, "");
                name = "" + GlobalVar.maskedText(login_mask_txt, username, '0');
                if (Users.user.is_guest) {
                    name = "#" + Users.user.id;
                } else if( WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask))
                    if ( Users.network.provider != null && Users.network.provider.phoneMask != null)
                        name = GlobalVar.maskedText( Users.network.provider.phoneMask.replaceAll("\\d","*"), Users.user.phone, '*');
                // The prefix is also removed in its form with "{prv}" emptied, in case it is still
                // in the masked text.
                name = name.replace(WinTools.getContext().getString(R.string.app_pref).replace("{prv}",""), "");
                return WinTools.getString(R.string.settings_contract) + ": <b>" + name + "</b>";
            }
        }
        // An empty name, for example from an empty mask result, falls back to the numeric user id.
        if( name.isEmpty() ) name = String.valueOf(Users.user.id);
        return WinTools.getString(R.string.settings_account)+": <b>"+ name + "</b>";
    }



}
