package elbelor.mod;

import java.util.ArrayList;
import java.util.List;

/**
 * The images of a study's loaded series, in order.
 */
public class SeriesImages {
	private final List<SeriesImageModel> sims = new ArrayList<>();

	public List<SeriesImageModel> getSims() {
		return sims;
	}

	public void clearImages() {
		sims.clear();
	}
}
