package com.nordenia.level.app.gateway.level.base;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public interface BaseMapper<I, O, R> {

    O getItem(@NonNull I i);

    ArrayList<O> getListItem(@NonNull R r);

}
