package app.graphics2

abstract class PathLibrary {
	/**
	 * Initialized with the outer class, so any subclass instance loads the library first.
	 */
	private companion object PathLibraryCompanion {
		init {
			// Loads the native path library once, when the class is initialized
			System.loadLibrary("androidx.graphics.path")
		}
	}
}
