// Stand-in for the phone maker's full-screen canvas, which no registry serves. It is a plain
// Canvas and leaves full-screen mode off, so that MicroEmulator keeps showing the "Fine" command.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
