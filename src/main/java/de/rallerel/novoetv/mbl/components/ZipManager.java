package de.rallerel.novoetv.mbl.components;

/**
 * Holder for the logo archive step of the login chain; that step only goes on to the next one
 * (LoginActivity.loadIconsList), so there is nothing to unpack.
 */
public class ZipManager {
}
