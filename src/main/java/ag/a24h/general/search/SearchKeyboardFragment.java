/*
 * Builds an on-screen search keyboard: a horizontal row of character-set tabs above a six-column
 * grid of keys read from string arrays. initInputChars gives the grid an empty adapter, and
 * initInputType fills the tabs. Each tab's callback calls showChars, which rebuilds listCars and
 * swaps the keys in the grid. Clicking a key sends "keyboard_add_char" with the key's index and
 * its entry in listCars. Delayed handlers then focus the first tab and hook up the menu trigger.
 */
package ag.a24h.general.search;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.common.models.Simple;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.Grid;
import ag.common.widget.ListHorizontal;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SearchKeyboardFragment extends Base24hFragment {
    private ListHorizontal mCharTypesView;
    private Grid mCharGrid;
    private String aRus[];
    private String aEng[];
    private String aNum[];

    private ApiViewAdapter mCharTypes;
    private ApiViewAdapter mCars;
    private Simple[] listCars;
    private InputType[] list;

    /**
     * Tab ids, matched in initInputType: 1 shows aRus, 2 shows aNum and 3 shows aEng.
     */
    private final int aCharType[]= new int[]{1,2,3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_search_keyboard, container, false);


        init();

        mCharTypesView = mMainView.findViewById(R.id.charTypes);
        LinearLayoutManager llm = new LinearLayoutManager(mMainView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mCharTypesView.setLayoutManager(llm);

        mCharGrid =  mMainView.findViewById(R.id.charsList);
        mCharGrid.setLayoutManager(new GridLayoutManager(this.getContext(), 6));

        aRus = getResources().getStringArray(R.array.chars_locale);
        aEng = getResources().getStringArray(R.array.chars_english);
        aNum = getResources().getStringArray(R.array.chars_numbers);

        // The arrays above and initInputChars must come before initInputType, because its delayed
        // task and tab callback call showChars, which uses mCars and the arrays.
        initInputChars();
        initInputType();

        Handler handler = new Handler();

        handler.postDelayed(
                () ->{
                    View v = mMainView.findViewById(R.id.faceFocus);
                    // The listener fires on both gaining and losing focus, so any focus change on
                    // this view sends "show_menu".
                    v.setOnFocusChangeListener((view, hasFocus) -> {
                        action("show_menu", 0);
                    });
                },
                100);




        return mMainView;

    }

    private void initInputType(){
        InputType[] list = new InputType[ getResources().getInteger(R.integer.chars_type_length)];

        String aCharTypes[] = getResources().getStringArray(R.array.chars_type);

        // All three slots are filled whatever chars_type_length says, so that resource must be at
        // least 3.
        list[0] = new InputType( aCharType[0],  aCharTypes[0]);
        list[1] = new InputType( aCharType[1],  aCharTypes[1]);
        list[2] = new InputType( aCharType[2],  aCharTypes[2]);

        if ( 3 == getResources().getInteger(R.integer.chars_type_length)){
            list[2] = new InputType( aCharType[2],  aCharTypes[2]);
        }

        // With any count other than 3, the first tab shows the English keys, because aRus now
        // points at aEng.
        if ( 3 != getResources().getInteger(R.integer.chars_type_length))
            aRus = aEng;

        mCharTypes = new ApiViewAdapter<InputType>(list , (View view, InputType object, FocusType type) -> {
            // Returns early when the tab is not selected and updateFocus reports true; otherwise
            // the tab's id picks the key set.
            if(!view.isSelected() && mCharTypes.updateFocus()) return;
            if ( object.getId() == aCharType[0] ) showChars(aRus);
            if ( object.getId() == aCharType[1] ) showChars(aNum);
            if ( object.getId() == aCharType[2] ) showChars(aEng);
        }, HolderInputType.class, (int) list[0].getId(), true);

        mCharTypesView.setAdapter(mCharTypes);
        Handler handle = new Handler();
        handle.postDelayed(
                () ->{
                    // Looks the tab up by item id 1. If no holder is bound yet, focus is skipped
                    // but the locale keys are still shown.
                    RecyclerView.ViewHolder holder = mCharTypesView.findViewHolderForItemId(aCharType[0]);
                    if ( holder != null ) {
                        holder.itemView.requestFocus();
                    }
                    showChars(aRus);
                },
                400);


    }

    private void initInputChars(){
        Simple ss[] = new Simple[]{};
        mCars = new ApiViewAdapter<Simple>(ss, (v, o, t) -> {
            // Only clicks add a character. o.getId() indexes listCars, which works because
            // showChars gives each key an id equal to its position.
            if( t == FocusType.click) action("keyboard_add_char", o.getId(), listCars[(int) o.getId()]);
        }, CharsHolder.class, 0,  false) ;

        mCharGrid.setAdapter(mCars);

    }

    private void showChars( String[] pChars ){

        // Clearing first drops the old keys before the new set, which may differ in length, is
        // loaded.
        mCars.setDataSet(new Simple[]{});
        listCars = new Simple[pChars.length];
        for (int i=0; i< pChars.length; i++){
            // The anonymous subclass makes getId return the id field set below. For keys
            // {"a","b"}, "b" gets id 1, and a click on it sends listCars[1].
            listCars[i] = new Simple(){@Override
                    public long getId() {
                        return id;
                    }};
            listCars[i].name = pChars[i];
            listCars[i].id = i;
        }

        mCars.setDataSet(listCars);
    }



}
