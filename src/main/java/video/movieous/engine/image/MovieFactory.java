/*
 * Static factory that wraps an image sequence and transition type in a new ImageMovie on each
 * call.
 */
package video.movieous.engine.image;

import video.movieous.engine.image.source.ImageSequence;
import video.movieous.media.model.UTransitionType;

/**
 * Makes the movies of image sequences.
 */
public final class MovieFactory {
    /**
     * Private, so the class cannot be instantiated.
     */
    private MovieFactory() {
    }

    public static ImageMovie createMovie(ImageSequence sequence, UTransitionType type) {
        return new ImageMovie(sequence, type);
    }
}
