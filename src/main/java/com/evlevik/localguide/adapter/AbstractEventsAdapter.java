package com.evlevik.localguide.adapter;

import android.widget.BaseAdapter;

import java.util.Date;

/**
 * AbstractEventsAdapter is the root class for all Events adapters.
 */
public abstract class AbstractEventsAdapter extends BaseAdapter {

    /**
     * Return the date associated with this EventAdapter.
     */
    public abstract Date getDate();
}
