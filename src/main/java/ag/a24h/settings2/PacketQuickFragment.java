/*
 * Lists the quick packets passed in the launching intent's "packet_list" extra and lets the user
 * open one. Focusing a row broadcasts "select_menu" through GlobalVar, and this fragment's onEvent
 * turns that into the packet's HTML description. Clicking a row broadcasts "show_packet", which
 * opens the settings activity on page 202 with the event's "obj" extra and request code 100. The
 * activity result is preset to none when the view is created.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.common.wrapper.PropertyWrapper;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PacketQuickFragment extends Base24hFragment {
    private TextView description;
    public PacketQuickFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_packet_quick, container, false);
        init();
        // All setup needs the host activity for the intent extra. When the fragment is detached,
        // the view is returned with no list adapter and no description view.
        if (getActivity() != null) {
            Channel.QuickPackets[] data = (Channel.QuickPackets[]) getActivity().getIntent().getSerializableExtra("packet_list");

            description = (TextView) mMainView.findViewById(R.id.description);

            RecyclerView list = (RecyclerView) mMainView.findViewById(R.id.tariffs);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mMainView.getContext());
            list.setLayoutManager(mLayoutManager);
            list.setAdapter(new ListAdapter(data));

            getActivity().setResult(ActivityResult.none.index());
        }

        return mMainView;
    }



    @Override
    protected void onEvent(String action, long position, Intent data) {
        super.onEvent(action, position, data);
        switch (action) {
            case "select_menu":
                // A missing "obj" extra leaves the current description unchanged.
                Channel.QuickPackets packet = (Channel.QuickPackets) data.getSerializableExtra("obj");
                if (packet != null) {
                    Spanned new_description = Html.fromHtml(packet.getDescription());
                    description.setText(new_description);
                }

                break;
            case "show_packet": {
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 202);
                intent.putExtra("obj", data.getSerializableExtra("obj"));
                // Started from the fragment, so the result for request code 100 is delivered to
                // this fragment's onActivityResult.
                startActivityForResult(intent, 100);
                break;
            }

        }


    }

    public static class ListAdapter extends ApiViewAdapter<Channel.QuickPackets> {
        /**
         * Kept so that onBindViewHolder can index packets by adapter position.
         */
        final Channel.QuickPackets[] mDataSet;

        ListAdapter(Channel.QuickPackets[] dataSet) {
            super (dataSet, null, ListAdapter.ItemHolder.class, 0, false);
            this.mDataSet = dataSet;
        }


        @Override
        public ListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_pakets_type, parent, false);

            return new ListAdapter.ItemHolder(view, this);
        }

        public class ItemHolder extends JViewHolder {
            ItemHolder(View view, ListAdapter adapter) {
                super(view, adapter);
            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                super.onFocusChange(view, hasFocus);
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1f : 0.01f);
                itemView.findViewById(R.id.bg).setBackgroundColor(view.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
                ((TextView)itemView.findViewById(R.id.tariff_title)).setTextColor(view.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));

                if (hasFocus) {
                    GlobalVar.GlobalVars().action("select_menu", 0, data());
                }
            }
        }

        @Override
        public void onBindViewHolder(JViewHolder holder, final int position) {
            // setData must come first, because the item below is read back from the holder; the
            // tag links the row view to its holder.
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);
            final Channel.QuickPackets item = (Channel.QuickPackets) holder.data();
            ((TextView) holder.itemView.findViewById(R.id.tariff_title)).setText(item.getTitle());
            TextView total_price = (TextView) holder.itemView.findViewById(R.id.tariff_name);
            total_price.setText(PropertyWrapper.amount(item.totalPrice));
            total_price.setText(PropertyWrapper.amount(item.totalPrice));
            ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));
            // The click sends the position captured at bind time, together with the adapter's
            // data().
            holder.itemView.setOnClickListener(v -> {
                GlobalVar.GlobalVars().action("show_packet", position, data());
            });
        }
    }
}
