package uk.org.galrivio.xmr;

parcelable XmrMessage;
