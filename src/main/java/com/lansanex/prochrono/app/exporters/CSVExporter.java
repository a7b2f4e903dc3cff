package com.lansanex.prochrono.app.exporters;

import android.util.Log;

import com.lansanex.prochrono.app.R;
import com.lansanex.prochrono.app.SharedApplication;
import com.lansanex.prochrono.app.calculations.FootPounds;
import com.lansanex.prochrono.app.calculations.PowerFactor;
import com.lansanex.prochrono.app.calculations.PowerFactorSummary;
import com.lansanex.prochrono.app.calculations.ShotListSummary;
import com.lansanex.prochrono.app.data.Shot;
import com.lansanex.prochrono.app.data.ShotList;
import com.lansanex.prochrono.app.formatters.AverageFormatter;
import com.lansanex.prochrono.app.formatters.BulletWeightFormatter;
import com.lansanex.prochrono.app.formatters.FootPoundsFormatter;
import com.lansanex.prochrono.app.formatters.PowerFactorFormatter;
import com.lansanex.prochrono.app.formatters.StandardDeviationFormatter;
import com.lansanex.prochrono.app.utils.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class CSVExporter {


    public void export(ShotList shotList, OutputStream fileOut,  boolean withHeader, boolean withSummary, boolean transposed){

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy k:mm:ss");
        Shot[] shots = SharedApplication.getApplication().getDataSource().getAllShotsInShotList(shotList);

        String unit = SharedApplication.getApplication().getApplicationContext().getString(R.string.foot_lbs_label);
        if (shotList.getMeasurement() == ShotList.Measurement.METRIC)
            unit = SharedApplication.getApplication().getApplicationContext().getString(R.string.meters_kgs_label);

        if (withSummary){

            ShotListSummary summary = ShotListSummary.calculate(shots);
            AverageFormatter avgFormatter = new AverageFormatter();
            StandardDeviationFormatter sdFormatter = new StandardDeviationFormatter();
            BulletWeightFormatter bwFormatter = new BulletWeightFormatter();

            try{
                fileOut.write(String.format("Name,%s\n", escape(shotList.getName())).getBytes());
                fileOut.write(String.format("Notes,%s\n", (shotList.getNotes() != null ? escape(shotList.getNotes()) : "N/A") ).getBytes());
                fileOut.write(String.format("Number of Shots,%d\n",summary.getNumberOfShots()).getBytes());
                fileOut.write(String.format("Extreme Spread,%d\n",summary.getSpread()).getBytes());
                fileOut.write(String.format("Average,%s\n", avgFormatter.format(summary.getAverage())).getBytes());
                fileOut.write(String.format("Standard Deviation,%s\n", sdFormatter.format(summary.getStandardDeviation())).getBytes());

                if (shotList.getBulletWeight() > 0) {
                    PowerFactorSummary pfSummary = PowerFactorSummary.calculate(shotList.getBulletWeight(),shots, shotList.getMeasurement());
                    PowerFactorFormatter pfFormatter = new PowerFactorFormatter();
                    fileOut.write(String.format("Power Factor Average,%s\n", pfFormatter.format(pfSummary.getAverage())).getBytes());
                    fileOut.write(String.format("Power Factor Low,%s\n", pfFormatter.format(pfSummary.getSpreadMin())).getBytes());
                    fileOut.write(String.format("Power Factor High,%s\n", pfFormatter.format(pfSummary.getSpreadMax())).getBytes());
                }

                if (transposed){
                    if (shotList.getTemperature() != null && !shotList.getTemperature().equals(""))
                        fileOut.write(String.format("Temperature,%s\n", shotList.getTemperature()).getBytes());

                    if (shotList.getBarometricPressure() != null && !shotList.getBarometricPressure().equals(""))
                        fileOut.write(String.format("Pressure,%s\n", shotList.getBarometricPressure()).getBytes());

                    if (shotList.getBulletWeight() > 0)
                        fileOut.write(String.format("Bullet Weight,%s\n", bwFormatter.format(shotList.getBulletWeight())).getBytes());
                }

                List<Pair<String,String>> attributes = shotList.getAttributes();
                if (attributes != null && attributes.size() > 0)
                    for (Pair<String,String> attribute : attributes)
                        try {
                            fileOut.write(String.format("%s,%s\n", escape(attribute.first), escape(attribute.second)).getBytes());
                        }
                        catch (IOException e){
                            Log.w("CHRONO", "Failed writing line to shot CSV");
                        }

                fileOut.write("\n".getBytes());

            }
            catch (Exception e){

            }

        }

        FootPoundsFormatter fpFormatter = new FootPoundsFormatter();
        PowerFactorFormatter pfFormatter = new PowerFactorFormatter();
        BulletWeightFormatter bwFormatter = new BulletWeightFormatter();

        // TRANSPOSED CSV FORMAT
        if (transposed){
            List<String> labelColumns = new ArrayList<String>();
            List<String> shotColumns = new ArrayList<String>();
            List<String> dateColumns = new ArrayList<String>();
            for (int i = 0; i < shots.length; i++) {
                labelColumns.add(String.format("Shot %d", i + 1));
                shotColumns.add(String.format("%d", shots[i].getFeetPerSec()));
                dateColumns.add(sdf.format(shots[i].getRecordedDate()));
            }

            try{
                if (withHeader)
                    fileOut.write(String.format("%s\r\n", StringUtils.join(labelColumns, ",")).getBytes());
                fileOut.write(String.format("%s\r\n", StringUtils.join(shotColumns, ",")).getBytes());
                fileOut.write(String.format("%s\r\n", StringUtils.join(dateColumns, ",")).getBytes());
            }
            catch (Exception e){

            }
        }
        // DEFAULT CSV FORMAT
        else {

            if (withHeader){
                try{
                    fileOut.write(("Shot List,Index,Velocity,Temperature,Barometric Pressure,Bullet Weight," + unit + ",Power Factor,Date\r\n").getBytes());
                }
                catch (Exception e){

                }
            }

            for (int i = 0; i < shots.length; i++){

                Shot currentShot = shots[i];

                String foot_pounds = shotList.getBulletWeight()!=0 ? fpFormatter.format(FootPounds.calculateEnergy(currentShot.getFeetPerSec(), shotList.getBulletWeight(), shotList.getMeasurement())) : "";
                String power_factor = shotList.getBulletWeight()!=0 ? pfFormatter.format(PowerFactor.calculatePowerFactor(shotList.getMeasurement(), currentShot.getFeetPerSec(), shotList.getBulletWeight()) ) : "";

                String csvLine = String.format("%s,%d,%d,%s,%s,%s,%s,%s,%s\r\n",
                        escape(shotList.getName()),
                        i + 1,
                        currentShot.getFeetPerSec(),
                        escape((shotList.getTemperature() != null && !shotList.getTemperature().equals("") ? shotList.getTemperature() : "")),
                        escape((shotList.getBarometricPressure() != null && !shotList.getBarometricPressure().equals("") ? shotList.getBarometricPressure() : "")),
                        bwFormatter.format(shotList.getBulletWeight()),
                        foot_pounds,
                        power_factor,
                        sdf.format(currentShot.getRecordedDate()));

                try{
                    fileOut.write(csvLine.getBytes());
                }
                catch (Exception e){
                    Log.w("CHRONO", "Failed writing line " + csvLine + " to shot CSV");
                }

            }
        }


    }

    private String escape(String s){
        String sRemovedNonASCII = s.replaceAll("[^\\u0000-\\u007F]", "");
        return StringEscapeUtils.escapeCsv(sRemovedNonASCII);
    }


}
