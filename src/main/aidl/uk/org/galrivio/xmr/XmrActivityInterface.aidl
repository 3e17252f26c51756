package uk.org.galrivio.xmr;

import uk.org.galrivio.xmr.XmrMessage;

/** The listener that the subscriber service hands each XMR message to. */
interface XmrActivityInterface {
    void onMessage(in XmrMessage message);
}
