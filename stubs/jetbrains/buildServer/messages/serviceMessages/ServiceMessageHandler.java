// Stand-in for the build agent's API: a handler of one kind of service message.
package jetbrains.buildServer.messages.serviceMessages;

public interface ServiceMessageHandler {
  void handle(ServiceMessage serviceMessage);
}
