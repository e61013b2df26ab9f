package com.cylalix.privador.sdpmanager.interfaces;

/**
 * One step of reading the service catalogue (version, catalogue, icons); its result goes to the
 * IDataParser it was built with.
 */
public interface IReadBusiness {
	void ReadBusiness();
}
