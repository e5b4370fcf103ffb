// Stand-in for the build agent's API: the registry of service message handlers.
package jetbrains.buildServer.messages.serviceMessages;

public interface ServiceMessagesRegister {
  void registerHandler(String messageName, ServiceMessageHandler handler);

  void removeHandler(String messageName);
}
