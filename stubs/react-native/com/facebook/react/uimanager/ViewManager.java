// Stand-in for React Native's ViewManager: only named by ReactPackage; no views are made.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}
