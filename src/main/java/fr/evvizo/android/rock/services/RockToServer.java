/*
 * Pairs one rock row with its history entries for upload. RockBroadcastReceiver builds one for
 * each row and passes the list of them to RockToServerTask. The history list is stored as given,
 * not copied, so later changes to it appear here.
 */
package fr.evvizo.android.rock.services;

import fr.evvizo.android.rock.dao.RockDTO;

import java.util.List;

public class RockToServer {
  private RockDTO rockDTO;
  private List<RockHistoric> histories;

  public RockToServer(RockDTO rockDTO, List<RockHistoric> histories) {
    this.rockDTO = rockDTO;
    this.histories = histories;
  }

  public RockDTO getRockDTO() {
    return this.rockDTO;
  }

  public List<RockHistoric> getHistories() {
    return this.histories;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("RockToServer{rockDTO=");
    builder.append(this.rockDTO);
    builder.append(", histories=");
    builder.append(this.histories);
    builder.append('}');
    return builder.toString();
  }
}
