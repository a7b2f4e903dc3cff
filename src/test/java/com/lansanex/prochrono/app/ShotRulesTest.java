/*
 * Checks the shot math, the display formatters and the SQLite data source without any screens.
 * Helpers build shots with fixed recorded dates and store lists with chosen update times, so the
 * tests can trace exact values: summaries and power factors from known velocities, sort orders
 * from known timestamps and shot counts, and how lists, shots and a binary image read back after
 * storage.
 */
package com.lansanex.prochrono.app;

import android.database.Cursor;

import com.lansanex.prochrono.app.calculations.FootPounds;
import com.lansanex.prochrono.app.calculations.PowerFactor;
import com.lansanex.prochrono.app.calculations.PowerFactorSummary;
import com.lansanex.prochrono.app.calculations.ShotListSummary;
import com.lansanex.prochrono.app.data.ChronoDBHelper;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.data.ShotListDataSource;
import com.lansanex.prochrono.app.formatters.AverageFormatter;
import com.lansanex.prochrono.app.formatters.BulletWeightFormatter;
import com.lansanex.prochrono.app.formatters.FootPoundsFormatter;
import com.lansanex.prochrono.app.formatters.GrainsFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;
import com.lansanex.prochrono.app.formatters.PrintableTextFormatter;
import com.lansanex.prochrono.app.formatters.ShotListFileNameFormatter;
import com.lansanex.prochrono.app.formatters.StandardDeviationFormatter;
import com.lansanex.prochrono.app.formatters.VelocityFormatter;
import com.lansanex.prochrono.app.formatters.VoiceDelayFormatter;
import com.lansanex.prochrono.app.utils.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.lansanex.prochrono.app.data.ShotList.Measurement.IMPERIAL;
import static com.lansanex.prochrono.app.data.ShotList.Measurement.METRIC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules under the details, timeline and stats screens: calculations, formatters and the SQLite data source. */
@RunWith(RobolectricTestRunner.class)
public class ShotRulesTest {

    /**
     * Robolectric builds a new application for each test, so each test starts with an empty
     * database; the sort test relies on this when it expects exactly its four lists.
     */
    private final ShotListDataSource data = SharedApplication.getApplication().getDataSource();

    /**
     * Shot i gets a recorded date of (i + 1) × 1,000,000 ms, so the second shot is stamped
     * 2,000,000 ms, which the add-shot test later reads back as the list's update time.
     */
    private static Shot[] shots(int... velocities) {
        Shot[] shots = new Shot[velocities.length];
        for (int i = 0; i < velocities.length; i++) {
            shots[i] = new Shot();
            shots[i].setFeetPerSec(velocities[i]);
            shots[i].setRecordedDate(new Date(1000000L * (i + 1)));
        }
        return shots;
    }

    /**
     * Creating the list first gives it an id, which each shot must carry before it is created. The
     * created date is fixed at the epoch, so only the update time and the shot count tell the
     * lists apart when sorting.
     */
    private ShotList store(String name, long updatedSeconds, int... velocities) {
        ShotList list = new ShotList();
        list.setName(name);
        list.setMeasurement(IMPERIAL);
        list.setCreatedDate(new Date(0));
        list.setLastUpdatedDate(new Date(updatedSeconds * 1000));
        data.createShotList(list);
        for (Shot shot : shots(velocities)) {
            shot.setShotListId(list.getShotListId());
            data.createShot(shot);
        }
        return list;
    }

    @Test
    public void shotListSummaryGivesCountSpreadAverageAndPopulationDeviation() {
        ShotListSummary summary = ShotListSummary.calculate(shots(2800, 2790, 2815));
        assertEquals(3, summary.getNumberOfShots());
        assertEquals(2790, summary.getSpreadMin());
        assertEquals(2815, summary.getSpreadMax());
        assertEquals(25, summary.getSpread());
        // Mean of 2800, 2790 and 2815 is 8405 / 3 ≈ 2801.67.
        assertEquals(2801.67, summary.getAverage(), 0.01);
        // Squared deviations 2.78 + 136.11 + 177.78 = 316.67, divided by n = 3 and rooted gives
        // 10.27; dividing by n − 1 would give 12.58, so this pins the population form.
        assertEquals(10.27, summary.getStandardDeviation(), 0.01);

        // An empty array must give zeros rather than a division by zero.
        ShotListSummary empty = ShotListSummary.calculate(new Shot[0]);
        assertEquals(0, empty.getSpreadMin() + empty.getSpreadMax() + empty.getSpread());
        assertEquals(0, empty.getAverage(), 0);
    }

    @Test
    public void powerFactorAndEnergyFollowTheMeasurement() {
        // In imperial units the value is grains × ft/s / 1000: 230 × 850 / 1000 = 195.5.
        assertEquals(195.5, PowerFactor.calculatePowerFactor(IMPERIAL, 850, 230), 1e-9);
        // The expected value is 300 m/s as about 984.3 ft/s, times 10, divided by 1000.
        assertEquals(9.843, PowerFactor.calculatePowerFactor(METRIC, 300, 10), 0.001);
        assertEquals(2611.04, FootPounds.calculateEnergy(2800, 150, IMPERIAL), 0.01);
        assertEquals(29.16, FootPounds.calculateEnergy(300, 10, METRIC), 0.01);

        // Each shot gives 150 × velocity / 1000: 1000 → 150, 1010 → 151.5, 1020 → 153, and the
        // average is 151.5.
        PowerFactorSummary summary = PowerFactorSummary.calculate(150, shots(1010, 1000, 1020), IMPERIAL);
        assertEquals(151.5, summary.getAverage(), 1e-9);
        assertEquals(150, summary.getSpreadMin(), 1e-9);
        assertEquals(153, summary.getSpreadMax(), 1e-9);
        // A null shot array gives a summary of zeros.
        PowerFactorSummary none = PowerFactorSummary.calculate(150, null, IMPERIAL);
        assertEquals(0, none.getAverage() + none.getSpreadMin() + none.getSpreadMax(), 0);
    }

    @Test
    public void formattersTruncateRoundAndLabel() {
        // 2845.9 becomes 2845, so the average is truncated rather than rounded; the power factor
        // below is truncated the same way (164.9 → 164).
        assertEquals("2845", new AverageFormatter().format(2845.9f));
        assertEquals("55.0", new BulletWeightFormatter().format(55));
        assertEquals("1234.57", new FootPoundsFormatter().format(1234.567));
        // The grains label is added even for METRIC lists.
        assertEquals("150 gr.", new GrainsFormatter().format(METRIC, "150"));
        assertEquals("164", new PowerFactorFormatter().format(IMPERIAL, 164.9));
        // The degree sign is dropped. With the HTML flag the space also becomes a non-breaking
        // entity.
        assertEquals("5C cold", new PrintableTextFormatter(false).format("5°C cold"));
        assertEquals("5C&nbsp;cold", new PrintableTextFormatter(true).format("5°C cold"));
        // In these names each run of characters that are not letters or digits becomes one
        // underscore, the name is lowercased and the extension defaults to csv.
        assertEquals("my_load_2.csv", new ShotListFileNameFormatter().format("My Load #2"));
        assertEquals("_rifle_.txt", new ShotListFileNameFormatter("txt").format("(Rifle)"));
        // The standard deviation is rounded half up, so 12.5 → 13 but 12.49 → 12.
        assertEquals("13 12", new StandardDeviationFormatter().format(12.5f) + " " + new StandardDeviationFormatter().format(12.49f));
        assertEquals("850 m/s", new VelocityFormatter().format(METRIC, 850));
        assertEquals("850 ft/s", new VelocityFormatter().format(IMPERIAL, "850"));
        // A delay of 0 reads "Off", and 2500 ms shows as whole seconds, "2 s".
        assertEquals("Off 2 s", new VoiceDelayFormatter().format(0) + " " + new VoiceDelayFormatter().format(2500));
    }

    private static String names(ShotList[] lists) {
        List<String> names = new ArrayList<>();
        for (ShotList list : lists) {
            names.add(list.getName());
        }
        return names.toString();
    }

    @Test
    public void dataSourceSortsByUpdateNameAndShotCount() {
        // Update times are beta 300, Alpha 100, gamma 200 and Delta 400; shot counts are Alpha 2,
        // beta 1 and gamma and Delta 0.
        store("beta", 300, 900);
        store("Alpha", 100, 900, 910);
        store("gamma", 200);
        store("Delta", 400);
        assertEquals("[Delta, beta, gamma, Alpha]", names(data.getAllShotListsSortedBy(ShotListDataSource.Sort.LastUpdated)));
        assertEquals("[Alpha, gamma, beta, Delta]", names(data.getAllShotListsSortedBy(ShotListDataSource.Sort.UpdatedAsc)));
        // The name order ignores case: Alpha, beta, Delta, gamma.
        assertEquals("[Alpha, beta, Delta, gamma]", names(data.getAllShotListsSortedBy(ShotListDataSource.Sort.Name)));
        // This sorts by ascending shot count; the two empty lists come out Delta before gamma.
        assertEquals("[Delta, gamma, beta, Alpha]", names(data.getAllShotListsSortedBy(ShotListDataSource.Sort.NumberOfShots)));
        // getAllShotLists takes its order from the sort stored on the application.
        SharedApplication.getApplication().setSort(ShotListDataSource.Sort.Name);
        assertEquals("[Alpha, beta, Delta, gamma]", names(data.getAllShotLists()));
    }

    @Test
    public void dataSourceAddsMovesDeletesShotsAndUpdatesLists() {
        ShotList rifle = store("Rifle", 1);
        ShotList pistol = store("Pistol", 1);
        Shot[] added = shots(1000, 1010);
        data.addShotToShotList(rifle, added[0]);
        data.addShotToShotList(rifle, added[1]);
        // Adding a shot stamps the list with the shot's date and stores it.
        assertEquals(2000000L, data.getShotListWithId(rifle.getShotListId()).getLastUpdatedDate().getTime());
        assertEquals(1010, (int) data.getLastShotInShotList(rifle).getFeetPerSec());

        // A stored shot given to another list is moved, not copied.
        data.addShotToShotList(pistol, added[0]);
        assertEquals(1, data.getAllShotsInShotList(rifle).length);
        assertEquals(1000, (int) data.getAllShotsInShotList(pistol)[0].getFeetPerSec());

        data.deleteShot(added[1]);
        // The rifle list is empty because added[0] moved to the pistol list and added[1] is now
        // deleted.
        assertNull(data.getLastShotInShotList(rifle));
        assertNull(data.getShotWithId(added[1].getShotId()));

        rifle.setName("Rifle 2");
        rifle.setMeasurement(METRIC);
        data.updateShotList(rifle);
        ShotList read = data.getShotListWithId(rifle.getShotListId());
        assertEquals("Rifle 2 METRIC", read.getName() + " " + read.getMeasurement());
        data.deleteShotList(read);
        assertNull(data.getShotListWithId(rifle.getShotListId()));
    }

    @Test
    public void shotListRoundTripsThroughSqlite() {
        ShotList list = new ShotList();
        list.setName("Match 308");
        // The 999 ms are lost on storage: the read date below is 1500000000000, so stored dates
        // keep whole seconds only.
        list.setCreatedDate(new Date(1500000000999L));
        list.setLastUpdatedDate(new Date(1600000000000L));
        list.setBulletWeight(168.5f);
        list.setMeasurement(METRIC);
        list.setNotes("Line 1\nLine 2");
        list.setTemperature("20°C");
        list.setBarometricPressure("1013 hPa");
        // The quotes in the primer value check that attribute text survives storage unchanged.
        list.setAttributes(Arrays.asList(new Pair<>("Powder", "Varget"), new Pair<>("Primer", "CCI \"BR2\"")));
        // Arbitrary bytes, compared byte for byte after reading back.
        list.setImage(new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 7});
        long id = data.createShotList(list).getShotListId();

        ShotList read = data.getShotListWithId(id);
        assertEquals(id, read.getShotListId());
        assertEquals("Match 308|1500000000000|1600000000000|168.5|METRIC|Line 1\nLine 2|20°C|1013 hPa",
                read.getName() + "|" + read.getCreatedDate().getTime() + "|" + read.getLastUpdatedDate().getTime() + "|"
                        + read.getBulletWeight() + "|" + read.getMeasurement() + "|" + read.getNotes() + "|"
                        + read.getTemperature() + "|" + read.getBarometricPressure());
        assertEquals("Powder=Varget Primer=CCI \"BR2\"", read.getAttributes().get(0).first + "=" + read.getAttributes().get(0).second
                + " " + read.getAttributes().get(1).first + "=" + read.getAttributes().get(1).second);
        assertArrayEquals(list.getImage(), read.getImage());

        // The measurement is stored by its name.
        try (Cursor cursor = new ChronoDBHelper(SharedApplication.getApplication().getApplicationContext())
                .getReadableDatabase().rawQuery("SELECT measurement FROM shotlists", null)) {
            // Only one list exists in this test's database, so the first row is this list's.
            cursor.moveToFirst();
            assertEquals("METRIC", cursor.getString(0));
        }
    }
}
