/*
 * Lets the user pick a type for a new profile. load asks Profiles.types, and onLoad fills the list
 * with the returned types. An item event that passes the focus check shows that type's
 * description, and a click creates a profile of that type. A successful create, the cancel button
 * and the back key all send "ExitCreateProfile" to the host through action. onCreateView does not
 * call load, so the owner has to trigger it.
 */
package ag.a24h.v4.login;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.Base24hFragment;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ProfileTypeFragment extends Base24hFragment implements Profiles.LoadProfilesType {

	private RecyclerView 	mProfileList;
	private TextView 	profileDescription;
    protected int scrollY = 0;

    private ApiViewAdapter  mProfileListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // init_count is reported first and incremented after, because of the post-increment.
        Metrics.page("profile_type", init_count ++ );
        mMainView = inflater.inflate(R.layout.fragment_login_profile_type, container, false);

		profileDescription = (TextView) mMainView.findViewById(R.id.profile_description);
		mProfileList = mMainView.findViewById(R.id.profileListType);
        if ( mProfileList instanceof ag.common.widget.ListHorizontal ){
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
            mProfileList.setLayoutManager(layoutManager);
        }
        if ( mProfileList instanceof ag.common.widget.ListVertical ) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mProfileList.setLayoutManager(layoutManager);
        }
        // The cancel button is optional in the layout, so it is wired only when present.
        if(  mMainView.findViewById(R.id.btnCancel)!= null)
            mMainView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Metrics.event("finish", 0L);
                action( "ExitCreateProfile", 0L );
            }
        });

        mProfileList.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Running sum of vertical deltas; 0 means the top, which hides the upper fade.
                scrollY += dy;
                if( mMainView.findViewById(R.id.fide_up) != null ) {
                    mMainView.findViewById(R.id.fide_up).setVisibility(scrollY == 0 ? View.GONE : View.VISIBLE);
                }
                int maxScrollRange=recyclerView.computeVerticalScrollRange();

                // The lower fade shows while the offset plus the visible extent is still below the
                // total range.
                if(recyclerView.computeVerticalScrollOffset()+recyclerView.computeVerticalScrollExtent() < maxScrollRange){
                    if( mMainView.findViewById(R.id.fide_down) != null )
                        mMainView.findViewById(R.id.fide_down).setVisibility(View.VISIBLE);
                }
                else {
                    if( mMainView.findViewById(R.id.fide_down) != null )
                        mMainView.findViewById(R.id.fide_down).setVisibility(View.GONE);
                }
            }
        });

        return mMainView;
    }

    public void load(){
        Profiles.types( this );
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// No key action is checked here, so GlobalVar.isBack alone decides which back events are
		// consumed.
		if ( GlobalVar.isBack(event) ) {
            action( "ExitCreateProfile", 0L );
		
			return true;
		}
		return false;
	}

    @Override
    public void onError( int errNo, Message mess ){
        GlobalVar.GlobalVars().error( mess, 2 );
    }

    @Override
    public void onLoad( final Profiles.Profile[] profiles ) {
        // A null or empty answer leaves any previous adapter and list in place.
        if ( profiles == null ) return;
        if ( profiles.length == 0 ) return;
        // A new adapter is built on every successful load. A non-selected item first goes to
        // updateFocus, and the event goes on only if that returns false. The description then
        // updates for every event that gets through, and creation happens only on FocusType.click.
        mProfileListAdapter = new ApiViewAdapter<>( profiles, new ApiViewAdapter.OnClickListener() {
            @Override
            public void onClick(final View view, JObject object, FocusType type ) {
                if( !view.isSelected() )
                    if ( mProfileListAdapter.updateFocus() )
                        return;
                final Profiles.Profile profile = (Profiles.Profile) object;
                profileDescription.setText( profile.description );
                if ( type == FocusType.click) {
                    Metrics.event("create_profile", object.getId());
                    // The new profile is created from the type's id; success leaves this screen,
                    // and errors are only reported.
                    Profiles.create(profile.getId(), new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles item) {
                            action( "ExitCreateProfile", 0L );
                        }

                        @Override
                        public void onError(int errNo, Message mess) {
                            GlobalVar.GlobalVars().error( mess, 4 );
                        }

                    });
                }
            }
        }, ProfileHolders.class, (int) profiles[0].getId(), true );
        mProfileList.setAdapter(mProfileListAdapter);
	}

}
