package uk.org.galrivio.xmr;

import uk.org.galrivio.xmr.XmrActivityInterface;

/** The bound XMR subscriber service. */
interface XmrSubscriberInterface {
    void registerActivity(XmrActivityInterface listener);
}
