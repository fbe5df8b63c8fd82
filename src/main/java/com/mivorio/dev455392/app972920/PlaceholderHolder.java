/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.mivorio.dev455392.app972920;

public final class PlaceholderHolder {
}
