/*
 * Dialog fragment that inflates pplayout, titles the dialog with the pp string and gives its text
 * view a font from the bundled a.ttf asset.
 */
package com.mitator.flashalerts;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class pp extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(R.string.pp);
        View rootView = inflater.inflate(R.layout.pplayout, container, false);
        ZoomTextView t = rootView.findViewById(R.id.pp);
        // The font is loaded from assets on every view creation; createFromAsset throws if the
        // asset is missing.
        Typeface myfont = Typeface.createFromAsset(getActivity().getAssets(), "a.ttf");
        t.setTypeface(myfont);

        return rootView;
    }
}
