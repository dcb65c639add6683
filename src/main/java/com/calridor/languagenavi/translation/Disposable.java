package com.calridor.languagenavi.translation;

/**
 * A translation request that runs later and can be called off: run() builds the request and
 * hands it to the translator, and the callbacks check isDisposed() before they change anything.
 */
public abstract class Disposable implements Runnable {
    private final TranslationView translationView;
    private boolean disposed;

    public Disposable(TranslationView translationView) {
        this.translationView = translationView;
    }

    /**
     * Receives this object so the request's callbacks can check isDisposed().
     */
    protected abstract TranslationView.TranslationRequest createRequest(Disposable disposable);

    @Override
    public void run() {
        // A request disposed before it runs is never built or sent.
        if (disposed) {
            return;
        }
        TranslationView.TranslationRequest request = createRequest(this);
        // A null request sends nothing.
        if (request != null) {
            translationView.translate(request);
        }
    }

    public void dispose() {
        // There is no way to undo this.
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
