package de.rallerel.novoetv.mbl.intarfaces;

/**
 * Receives the end of an async picture load of an ObjectWithIcon; big tells the big picture from
 * the small one.
 */
public interface IconFragment {
    void iconLoaded(ObjectWithIcon object, boolean big);
}
