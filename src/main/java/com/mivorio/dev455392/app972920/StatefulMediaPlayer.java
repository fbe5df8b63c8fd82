/*
 * Mirrors MediaPlayer's state in a volatile field. Each overridden call records its new state only
 * after super returns, so a call that throws leaves the old state in place. PREPARED, COMPLETED
 * and ERROR are recorded by wrapping the listeners the caller installs, so those listeners must be
 * set through these setters. canPerform compares an operation with the recorded state.
 */
package com.mivorio.dev455392.app972920;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that knows its state, so callers can ask whether an operation is allowed now
 * instead of meeting an IllegalStateException.
 */
public class StatefulMediaPlayer extends MediaPlayer {

    /**
     * RESET has no case of its own in canPerform and falls to the default.
     */
    public enum Operation { SET_DATA_SOURCE, PREPARE, START, PAUSE, STOP, SEEK_TO, GET_POSITION, GET_DURATION, RESET }

    /**
     * Private, so callers see only the answers canPerform gives.
     */
    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    /**
     * States in which start and seekTo are valid; STOP and the position queries add STOPPED to
     * them.
     */
    private static final EnumSet<State> PLAYABLE =
            EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED);

    /**
     * volatile makes a write from a listener callback visible to canPerform on another thread.
     */
    private volatile State state = State.IDLE;

    /** The states of MediaPlayer's state diagram in which the operation is valid. */
    public boolean canPerform(Operation operation) {
        // E.g. after setDataSource and prepareAsync the state is PREPARING, so START is false
        // until the wrapped onPrepared records PREPARED.
        switch (operation) {
            case SET_DATA_SOURCE: return state == State.IDLE;
            case PREPARE: return state == State.INITIALIZED || state == State.STOPPED;
            case START: return PLAYABLE.contains(state);
            // Unlike PLAYABLE, PAUSE leaves out PREPARED.
            case PAUSE: return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case STOP: return PLAYABLE.contains(state) || state == State.STOPPED;
            case SEEK_TO: return PLAYABLE.contains(state);
            case GET_POSITION: case GET_DURATION: return PLAYABLE.contains(state) || state == State.STOPPED;
            // RESET lands here and is allowed in every state but END; in END every operation
            // answers false.
            default: return state != State.END;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        // An IOException from super skips this line, so the state stays as it was.
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // Stays PREPARING until the wrapped OnPreparedListener fires.
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        state = State.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        state = State.IDLE;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // The state is recorded before the caller's listener runs, so canPerform inside the
        // listener already sees PREPARED. The listener must not be null, since the wrapper calls
        // it.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                // The caller's answer goes back to MediaPlayer. Returning false makes MediaPlayer
                // also call the completion listener, which then moves the state from ERROR to
                // COMPLETED.
                return listener.onError(mp, what, extra);
            }
        });
    }
}
