// Stand-in for the build agent's API: sends events to the listeners that plug-ins add.
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventDispatcher<T> {
  private final List<T> myListeners = new ArrayList<T>();

  public void addListener(T listener) {
    myListeners.add(listener);
  }

  /** Hands the event to every listener, in the order they were added. */
  public void dispatch(Consumer<T> event) {
    for (T listener : new ArrayList<T>(myListeners)) {
      event.accept(listener);
    }
  }
}
