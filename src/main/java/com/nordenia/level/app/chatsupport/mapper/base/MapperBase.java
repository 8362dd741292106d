package com.nordenia.level.app.chatsupport.mapper.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps objects of type F to type T and back; lists are mapped item by item, in order.
 */
public abstract class MapperBase<F, T> {

    public abstract T map(F from);

    public abstract F reverse(T to);

    public List<T> map(List<F> fromList) {
        List<T> list = new ArrayList<>();
        for (F from : fromList) {
            list.add(map(from));
        }
        return list;
    }
}
