package com.fenrovo.gltreelwp;

/**
 * GameEngine declares a field of this type but never creates or uses one.
 */
public class Pyramid {
}
