package listener;

import com.garvodex.base.model.Chunk;

/**
 * Told by the chunk list of the lesson screen when a chunk's say button is tapped and when a
 * chunk's bookmark changed.
 */
public interface ChunkListener {
    default void onChunkSelected(Chunk chunk) {}

    default void onFavoritesChanged() {}
}
