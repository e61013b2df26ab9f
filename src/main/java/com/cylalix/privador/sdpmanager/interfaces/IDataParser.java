package com.cylalix.privador.sdpmanager.interfaces;

/** Takes the text an IReadBusiness read; null when the read failed (or, for icons, when all are done). */
public interface IDataParser {
	void parseData(String data);
}
