/*
 * A base for shapes that each supply their outline as a Path.
 */
package com.dorrevex.library;

import android.graphics.Path;

public abstract class BaseShape {

    public abstract Path getPath();
}
