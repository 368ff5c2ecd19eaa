package example.messaging;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A remote object that greets. */
public interface Greeter extends Remote {
  String greet(String name) throws RemoteException;
}
