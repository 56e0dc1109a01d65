/*
 * Ties a movie to a RenderCanvas: setMovie registers requestRender as the movie's redraw hook,
 * setSize passes the surface size on, and drawFrame clears to black and has the movie draw itself
 * at the given time. When the movie changes, the canvas's textures are freed before the new
 * movie's first frame is drawn.
 */
package video.movieous.engine.image.render;

import android.graphics.Color;

import video.movieous.engine.image.ImageMovie;

/**
 * Draws a movie's frames into the GL surface current on the calling thread. A copy draws the same
 * movie at the same size with its own canvas, so it can be used in another GL context.
 */
public class Renderer {
    protected ImageMovie movie;
    protected RenderCanvas canvas = new RenderCanvas();
    protected int width, height;
    /**
     * The movie whose textures the canvas holds, compared by reference in drawFrame.
     */
    private ImageMovie drawnMovie;

    public Renderer() {
    }

    /**
     * The canvas is not shared: the field initializer gives this copy its own.
     */
    public Renderer(Renderer other) {
        movie = other.movie;
        width = other.width;
        height = other.height;
    }

    public void setMovie(ImageMovie movie) {
        this.movie = movie;
        if (movie != null) {
            // The movie calls requestRender back, and subclasses turn that into a redraw.
            movie.attach(this::requestRender);
        }
    }

    public ImageMovie getMovie() {
        return movie;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Sets the surface size; on the GL thread.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        canvas.setSize(width, height);
    }

    /**
     * Draws the frame at timeMs; this base class draws at once, on the GL thread.
     */
    public void drawFrame(int timeMs) {
        if (movie != drawnMovie) {
            // The textures of the movie drawn before are not needed any more.
            canvas.release();
            drawnMovie = movie;
        }
        canvas.clear(Color.BLACK);
        if (movie != null) {
            movie.draw(canvas, timeMs);
        }
    }

    /**
     * Asks for the current frame to be drawn again; nothing to do when frames are drawn on demand.
     */
    public void requestRender() {
    }

    /**
     * Frees the GL objects; on the GL thread.
     */
    public void release() {
        canvas.release();
    }
}
