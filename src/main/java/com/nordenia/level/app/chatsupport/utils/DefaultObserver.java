package com.nordenia.level.app.chatsupport.utils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer that does nothing on any event; subclasses override the events they handle.
 */
public class DefaultObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
