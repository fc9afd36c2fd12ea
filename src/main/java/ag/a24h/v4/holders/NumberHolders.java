/*
 * Renders one key of an on-screen keypad from a Simple model whose name decides how the cell
 * looks. "<" shows a backspace image, "_" shows a space image, an empty name hides the cell, and
 * any other name is shown as text. draw stores the model in a field and ends by calling focus with
 * the view's current focus state, so the colours match the focus right after a rebind. focus reads
 * that field, so it depends on draw having run first.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.common.models.JObject;
import ag.common.models.Simple;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NumberHolders extends JViewHolder {
    /**
     * Holds the model from the last draw; focus uses its name to pick which child view to tint.
     */
    private Simple obj;

    private NumberHolders(View itemView) {
        super(itemView);
    }

    public NumberHolders(ViewGroup parent, ApiViewAdapter adapter) {
        this( parent == null ? null : LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_num, parent, false));
        this.adapter = adapter;
    }

    @Override
    public void focus(boolean focus) {
        // Cells whose btn view is not focusable in touch mode keep their colours when focus
        // changes.
        if (!itemView.findViewById(R.id.btn).isFocusableInTouchMode()) {
            return;
        }

        if (obj.name.equals("<")) {
            if(focus) ((ImageView)itemView.findViewById(R.id.backSpace)).setColorFilter(Color.parseColor("#606060"));
            else ((ImageView)itemView.findViewById(R.id.backSpace)).setColorFilter(Color.parseColor("#AAEEEEEE"));
        }
        else if (obj.name.equals("_")) {
            if (focus) ((ImageView)itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#606060"));
            else ((ImageView)itemView.findViewById(R.id.space)).setColorFilter(Color.parseColor("#AAEEEEEE"));
        }
        else {
            if(focus) ((TextView)itemView.findViewById(R.id.catName)).setTextColor(Color.parseColor("#606060"));
            else ((TextView)itemView.findViewById(R.id.catName)).setTextColor(Color.parseColor("#AAEEEEEE"));
        }
    }

    @Override
    public void draw(JObject obj) {
        super.draw(obj);

        this.obj = (Simple) obj;

        // Visibility and focusability are reset on every bind because a recycled holder may last
        // have drawn a hidden, unfocusable empty cell.
        itemView.setFocusable(true);
        itemView.setVisibility(View.VISIBLE);
        switch (this.obj.name) {
            case "<":
                itemView.findViewById(R.id.backSpace).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);

                // The width ends as GlobalVar.scaleVal(60), unless the use_scale resource is
                // false. In that case it is set again to 120 dp, converted to pixels through the
                // display metrics.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, itemView.getResources().getDisplayMetrics());
                itemView.getLayoutParams().width = width;

                width = GlobalVar.scaleVal(60);
                itemView.getLayoutParams().width = width;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                    if (itemView.getResources() != null && !itemView.getResources().getBoolean(R.bool.use_scale)) {
                        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, itemView.getResources().getDisplayMetrics());
                        itemView.getLayoutParams().width = width;
                    }
                }
                break;

            case "_":
                itemView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                // The space key gets the same scaled width as backspace but has no 120 dp override
                // when use_scale is false.
                width = GlobalVar.scaleVal(60);
                itemView.getLayoutParams().width = width;

                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    ((ImageView)(itemView.findViewById(R.id.space))).setColorFilter(Color.parseColor("#eeeeee"));
                }
                break;

            // An empty name makes a gap: the cell is GONE and not focusable, so it takes no space
            // and cannot receive focus.
            case "":
                itemView.setVisibility(View.GONE);
                itemView.setFocusable(false);
                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                itemView.findViewById(R.id.catName).setVisibility(View.GONE);
                break;

            default:
                ((TextView)itemView.findViewById(R.id.catName)).setText(this.obj.name);
                itemView.findViewById(R.id.catName).setVisibility(View.VISIBLE);

                itemView.findViewById(R.id.backSpace).setVisibility(View.GONE);
                itemView.findViewById(R.id.space).setVisibility(View.GONE);
                break;
        }

        ((TextView)itemView.findViewById(R.id.catName)).setText(this.obj.name);

        focus(itemView.isFocused());
    }
}
