package de.renlalia.core;

interface IIKEAService {
    String getArrivedVehicleData();
    void unlockData();
    String getServiceURL();
    String getAuthToken();
    String getServiceAnswer();
}
