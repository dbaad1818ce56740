package com.torneno.expr.server.environment.epex.frame;

import com.torneno.core.data.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** The frames of an actor request, the top (most recent) first; stored as a list of actor frame records. */
public final class ActorFrameStack {
  private final List<ActorFrame> frames = new ArrayList<>();

  public ActorFrameStack() {
  }

  /** A copy of the stack. */
  public ActorFrameStack(ActorFrameStack stack) {
    if (stack != null) {
      // The frames themselves are shared; only the list is new.
      frames.addAll(stack.frames);
    }
  }

  /** The stack of its stored form. */
  public ActorFrameStack(Record[] records) {
    if (records != null) {
      // The record order is kept, so the first record becomes the top frame.
      Arrays.stream(records).map(ActorFrame::of).forEach(frames::add);
    }
  }

  public void push(ActorFrame frame) {
    // The top is at index 0, so each push shifts the whole list.
    frames.add(0, frame);
  }

  public ActorFrame pop() {
    // Gives null on an empty stack instead of throwing.
    return frames.isEmpty() ? null : frames.remove(0);
  }

  /** The top frame, or null when the stack is empty. */
  public ActorFrame peek() {
    return frames.isEmpty() ? null : frames.get(0);
  }

  public boolean isEmpty() {
    return frames.isEmpty();
  }

  public Record[] toRecords() {
    return frames.stream().map(ActorFrame::toRecord).toArray(Record[]::new);
  }

  /**
   * The frames whose data the top actor sees: from the top down to the first call frame that does not
   * expose its data, which is left out (a subprocess does not see its caller's data).
   */
  public List<ActorFrame> exportedDataFrameScopes() {
    List<ActorFrame> exported = new ArrayList<>();
    for (ActorFrame frame : frames) {
      // The top frame is always kept, even when it hides its data. For example, top-down [C2 a, D1
      // b, C2 c, D1 d] gives [a, b].
      if (!exported.isEmpty() && frame.isCallFrameWithoutDataExposed()) {
        break;
      }
      exported.add(frame);
    }
    return exported;
  }

  /** The frame at the depth of the frames whose data is visible, 1 being the deepest (the process's). */
  public Optional<ActorFrame> getVisibleActorFrameAtDepth(int depth) {
    List<ActorFrame> visible = exportedDataFrameScopes();
    // Counted from the bottom of the visible frames: with 3 visible, depth 1 gives index 2 and
    // depth 3 gives the top. Depth 0 or above 3 gives empty.
    int index = visible.size() - depth;
    return index >= 0 && index < visible.size() ? Optional.of(visible.get(index)) : Optional.empty();
  }

  /** The bottom frame of the stored stack (that of the outermost actor), if any. */
  public static Optional<ActorFrame> getUltimateActorFrame(Record[] actorFrameStack) {
    return actorFrameStack == null || actorFrameStack.length == 0 ? Optional.empty()
        : Optional.of(ActorFrame.of(actorFrameStack[actorFrameStack.length - 1]));
  }

  /** Whether the stored stack holds a call frame: the actor's result is awaited. */
  public static boolean isSynchronous(Record[] actorFrameStack) {
    return actorFrameStack != null
        && Arrays.stream(actorFrameStack).map(ActorFrame::of).anyMatch(ActorFrame::isCallFrame);
  }
}
