package com.peldador.kicauburungkutilangribut;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging base application. Push messaging is an outside service that
 * is not rebuilt here; this base only makes AndromoApplication a plain Application.
 */
public class AirBopApplication extends Application {
}
