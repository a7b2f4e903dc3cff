package com.lansanex.prochrono.app.chronograph;

import java.io.Serializable;

public class CurrentVelocity implements Serializable {
  /** the velocity */
  public int velocity;

  /** The shot number that had this velocity */
  public int shotNumber;

  /** The string that shot is in */
  public int stringNumber;

  /**
   * Equal velocities count as distinct only in the same string at a higher shot number; a
   * different string returns false.
   */
  public boolean isDistinctVelocityFrom(CurrentVelocity currentVelocity) {
    if (velocity != currentVelocity.velocity) return true;

    //A shot number of 0 on the other velocity means the count was reset; treat it as the same velocity.
    if (currentVelocity.shotNumber == 0 && shotNumber > 0) {
      return false;
    }

    return stringNumber == currentVelocity.stringNumber && shotNumber > currentVelocity.shotNumber;
  }

  @Override
  public String toString() {
    return String.format("{ \"velocity\" : %d, \"shot\" : %d, \"string\" : %d }", velocity, shotNumber, stringNumber);
  }
}
