package com.esri.arcgis.discovery.persistence;

/**
 * A container: a folder of config items and other containers, named by a path such as {@code /a/b}.
 */
public class Container extends AbstractItem {
}
