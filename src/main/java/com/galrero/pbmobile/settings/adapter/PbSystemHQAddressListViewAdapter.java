package com.galrero.pbmobile.settings.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Lists quote (HQ) server names; quote nodes come without an address list.
 */
public class PbSystemHQAddressListViewAdapter extends PbSystemAddressListViewAdapter {

    public PbSystemHQAddressListViewAdapter(Context context, ArrayList<String> nameList) {
        super(context, nameList, new ArrayList<String>());
    }
}
