package components.agent.handler;

import components.agent.interfaces.IDeviceHandler;
import components.agent.manager.AgentManager;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.enums.FillingTypes;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.SupplyPart;
import components.core.device.Toner;
import components.core.device.TonerChange;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.snmp.injector.SnmpDataInjector;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler {

    protected String agentId;

    private int lastClickFaktor = 60;
    private int partClickFaktor = 60;
    private int maxDiffClickFaktor = 25;
    private boolean useMaxDiffFaktor = false;
    private int minStepsDown = 20;
    private boolean useMonoCounters = false;
    private boolean useColorCounters = true;
    private boolean useLevelDrop = false;


    @Override
    public void buildInitialTonerChanges(NetworkDevice device) throws Exception {

        boolean saveTonerChanges = false;
        if (StringUtils.isNullOrEmpty0(device.deviceId)) return;
        if (!device.isFetchTonerLevels()) return;

        for(Toner toner : device.printDevice.toners)
        {
            TonerLevel level = toner.tonerLevels.getMaxLevel();
            TonerChange maxUnChanged = toner.tonerChanges.getMaxUnChanged();

            if (level !=null && maxUnChanged == null) {
                PrintCounter counter = device.printDevice.counters.getMaxCounter();
                TonerChange insert = new TonerChange(device,toner,level,counter);
                if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
                    if (SnmpDataInjector.levelDate != null) {
                        insert.tonerInsertDate = SnmpDataInjector.levelDate;
                    }
                }
                toner.tonerChanges.add(insert);
                toner.tonerChangesCalcBase.add(insert);
                saveTonerChanges = true;
            }
            else if (maxUnChanged != null) {
                if (maxUnChanged.insertLevel == -99999 && toner.tonerMaxLevel > 0) {
                    TonerLevel ilevel = AgentManager.getInstance().getStoreHandler(agentId).getTonerLevel(toner,maxUnChanged.insertLevelId);
                    if (ilevel != null && ilevel.tonerMaxLevel == -99999) {
                        ilevel.tonerMaxLevel = toner.tonerMaxLevel;
                        ilevel.calcTonerLevel(null,toner);
                        if (ilevel.tonerPercentLevel > -1) {
                            maxUnChanged.insertLevel = ilevel.tonerPercentLevel;
                            maxUnChanged.updateTimestamp();
                            ilevel.updateTimestamp();
                            toner.tonerChangesCalcBase.removeById(maxUnChanged.tonerChangeId);
                            toner.tonerChangesCalcBase.add(maxUnChanged);
                            saveTonerChanges = true;
                        }

                    }
                }

            }
        }
        if (saveTonerChanges) {
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChanges(device);
        }

    }

    @Override
    public void buildTonerChange(NetworkDevice device, Toner toner, boolean forced, DeviceDefinition definition) throws Exception {
        Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue()) log = LogHandler.getHandler(LogManager.logger).logLocalAgent;
        else if (device.extServiceTypes == 5) log = LogHandler.getHandler(LogManager.logger).logThinAgent;
        buildTonerChange(device,toner,forced,definition,log);
    }

    private void buildTonerChange(NetworkDevice device, Toner toner, boolean forced, DeviceDefinition definition, Logger logger) throws Exception {

        Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;
        if (logger != null) log = logger;

        if (StringUtils.isNullOrEmpty0(device.deviceId)) return;
        PrintCounter curCounter = device.printDevice.counters.getMaxCounter();
        if (curCounter == null) {
            log.warning("Skipping change generation for device: " + device.getDeviceLogShort() +
                    " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + " --> no valid counters available");
            return;
        }
        TonerChange lastChange = toner.tonerChanges.getMaxChanged();
        TonerChange lastInsert = toner.tonerChanges.getMaxUnChanged();
        TonerLevel lastLevel = toner.lastLevel;
        TonerLevel curLevel = toner.tonerLevels.getMaxLevel();

        boolean hasLevelDrop = false;


        if (toner.isChangeSupressed && toner.supressedLevel != null) {
            lastLevel = toner.supressedLevel;
        }

        if (definition == null) definition = new DeviceDefinition();


        //plausibility check, if counters valid
        if (lastInsert !=null && curCounter != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCheckChangePlausi()
                && !forced && (!toner.checkSerialChanged()) && (!definition.isNoChangePlausi())
                && curCounter.lifeCount != -99999 && curCounter.lifeCount > 0) {

            //If not serial number change
            SupplyPart part = toner.getPart();
            boolean hasPartClicks = false;
            int partInsertLevel = 100;
            int partChangeLevel = 0;

            long minClicksPart = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();
            if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
                minClicksPart = minClicksPart*2;
                partInsertLevel = 0;
                partChangeLevel = 100;
            }
            long minClicksLast = 0;
            ClickCalculation clParts = null;
            ClickCalculation clLast = null;

            //first get click differences of supply parts
            if (part != null) {


                //click calculation from the page reach of the supply part
                if (part.supplyPagesReach > 0) {
                    long supplyRemainder = 0;
                    if (lastChange == null) {
                        supplyRemainder = lastInsert.insertLifecount % part.supplyPagesReach;
                    }
                    clParts = new ClickCalculation(part.supplyPagesReach - supplyRemainder,partInsertLevel,partChangeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType,partClickFaktor);
                    minClicksPart = clParts.calculate();
                    hasPartClicks = true;
                }
                else if (part.supplyPagesReach == -1) {
                    //Toner is used to maximum level of supply part - so no maximum level or percent must be given

                }
                else {
                    TonerUnitTypes unit = TonerUnitTypes.get(toner.tonerUnitType);
                    if (curLevel.tonerMaxLevel > 100 && (unit == TonerUnitTypes.sheets || unit == TonerUnitTypes.impressions)) {
                        long supplyRemainder = 0;
                        if (lastChange == null) {
                            supplyRemainder = lastInsert.insertLifecount % curLevel.tonerMaxLevel;
                        }
                        //MaxToner == Maxsupplypages
                        clParts = new ClickCalculation(curLevel.tonerMaxLevel - supplyRemainder,partInsertLevel,partChangeLevel,
                                lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType,partClickFaktor);
                        minClicksPart = clParts.calculate();
                        hasPartClicks = true;
                    }
                }
                if (!hasPartClicks) {
                    long supplyRemainder = 0;
                    if (lastChange == null) {
                        supplyRemainder = lastInsert.insertLifecount % minClicksPart;
                    }
                    //final part supplies simple calculation
                    clParts = new ClickCalculation(minClicksPart - supplyRemainder,partInsertLevel,partChangeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType,partClickFaktor);
                    minClicksPart = clParts.calculate();
                }
            }

            //then get clicks of last exchange
            boolean isMonoCounter = false;
            boolean isColorCounter = false;
            if (lastChange !=null) {
                if (toner.isMono() && curCounter.totalMono != -99999 && lastChange.changeMonoCount != -99999 &&
                        lastChange.insertMonoCount != -99999 && lastChange.changeMonoCount>0 && useMonoCounters) {
                    //use mono counters
                    clLast = new ClickCalculation(lastChange.changeMonoCount - lastChange.insertMonoCount,lastChange.insertLevel,lastChange.changeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType, lastClickFaktor);
                    minClicksLast = clLast.calculate();
                    isMonoCounter = true;
                }
                else if (toner.isColor() && curCounter.totalColor != -99999 && lastChange.changeColorCount != -99999 &&
                        lastChange.insertColorCount != -99999 && lastChange.changeColorCount>0 && useColorCounters) {
                    //use color counters
                    clLast = new ClickCalculation(lastChange.changeColorCount - lastChange.insertColorCount,lastChange.insertLevel,lastChange.changeLevel,
                            lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType, lastClickFaktor);
                    minClicksLast = clLast.calculate();
                    isColorCounter = true;
                }
                else
                {
                    if (lastChange.insertLifecount == -99999) lastChange.insertLifecount = 0;
                    if (lastChange.changeLifecount != -99999 && lastChange.insertLifecount != -99999 && lastChange.changeLifecount > 0)
                    {
                        //use life counters
                        clLast = new ClickCalculation(lastChange.changeLifecount - lastChange.insertLifecount,lastChange.insertLevel,lastChange.changeLevel,
                                lastInsert.insertLevel,lastLevel.tonerPercentLevel,toner.tonerFillingType, lastClickFaktor);
                        minClicksLast = clLast.calculate();
                    }
                }
            }

            long currentClicks = 0;
            //calculated current change clicks
            if (lastChange != null) {
                if (isMonoCounter) {
                    currentClicks = curCounter.totalMono - lastChange.changeMonoCount;
                }
                else if (isColorCounter) {
                    currentClicks = curCounter.totalColor - lastChange.changeColorCount;
                }
                else {
                    if (lastChange.changeLifecount == -99999) lastChange.changeLifecount = 0;
                    currentClicks = curCounter.lifeCount - lastChange.changeLifecount;
                }
            }
            else {
                if (isMonoCounter) {
                    currentClicks = curCounter.totalMono - lastInsert.insertMonoCount;
                }
                else if (isColorCounter) {
                    currentClicks = curCounter.totalColor - lastInsert.insertColorCount;
                }
                else {
                    if (lastInsert.insertLifecount == -99999) lastInsert.insertLifecount = 0;
                    currentClicks = curCounter.lifeCount - lastInsert.insertLifecount;
                }
            }


            try {
                log.info("Change Clickcalculation for device: " + device.getDeviceLogShort() +
                        " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription + "-> current clicks: " + currentClicks +
                        ", needed part clicks: " + minClicksPart + ", or needed last clicks:" + minClicksLast + ", Level drop steps: " +
                        toner.tonerThreshold );
                if (clLast !=null) {
                    log.info("Change Clickcalculation result: " + clLast.toString());
                }
                if (clParts !=null) {
                    if (!hasPartClicks && minClicksLast > 0)  log.info("Change Partcalculation result (not used): " + clParts.toString());
                    else log.info("Change Partcalculation result: " + clParts.toString());

                }
            }
            catch (Exception e) {
            }

            //check level drops!!!
            if (toner.isChangeSupressed && toner.supressedLevel != null && toner.tonerFillingType == FillingTypes.getsUsed.getValue()
            && curLevel.tonerPercentLevel < toner.lastLevel.tonerPercentLevel && useLevelDrop) {
                int levelDiff = toner.supressedLevel.tonerPercentLevel - curLevel.tonerPercentLevel;
                if (levelDiff <= 20 && levelDiff > 5) { //between 5 and 20% step down
                    hasLevelDrop = true;
                }
            }


            //check order information
            boolean noPreviousOrder = false;
            if (toner.isColoredSupply() || toner.isWasteSupply() || !AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isChangeWithoutOrderOther()) {
                if (device.isDoSuppliesOrdering() && part != null && part.orderSupply && toner.isTonerOrderEnabled() && !toner.isTonerOrdered) {
                    noPreviousOrder = true;
                }
            }

            if (!hasPartClicks && minClicksLast > 0) minClicksPart = minClicksLast;
            if (minClicksLast == 0) minClicksLast = minClicksPart;
            if (useMaxDiffFaktor && minClicksLast < (long)(((float)minClicksPart / 100) * (100-maxDiffClickFaktor))) {
                //check difference between the calculated consumptions
                minClicksLast = minClicksPart;
            }

            //currentClicks < minClicksPart and currentClicks < minClicksLast and Not Ricoh Last Level Change
            if ( (currentClicks < minClicksPart) && (currentClicks < minClicksLast) && (!hasLevelDrop) &&
                    (toner.tonerThreshold < getMinStepsDown(device,curLevel)) || noPreviousOrder) { //ricoh step down

                boolean doNotify = false; //signal if change suppressed is sent

                if (device != null) {

                    if (noPreviousOrder) {
                        log.warning("!!! Supply change suppressed because no previous order found for device: " + device.getDeviceLogShort() +
                                " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription +
                                ". Current Clicks: " + currentClicks + " Needed Clicks: " +
                                minClicksPart + "/" + minClicksLast);
                    }
                    else {
                        log.warning("!!! Supply change suppressed for device: " + device.getDeviceLogShort() +
                                " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription +
                                ". Current Clicks: " + currentClicks + " Needed Clicks: " +
                                minClicksPart + "/" + minClicksLast);
                    }

                    device.trackingWarningFlags |= TrackingWarningFlags.TonerChangeSupressed.getValue();
                    device.updateTimestamp();
                }

                if (!toner.isChangeSupressed) { //only check for supressing first time
                    doNotify = true;
                    toner.supressedCounter = curCounter;
                    toner.supressedLevel = lastLevel;
                }

                toner.isChangeSupressed = true;
                toner.isOrderSupressed = false;
                toner.updateTimestamp();

                //Set Full Level if was interpolated
                if (curLevel.interpolated) {
                    curLevel.setFullLevel(toner);
                    try {
                        toner.setActualLevel(curLevel.tonerLevel,true,curLevel,true);
                    } catch (Exception e) {
                        AgentErrorHandler.handleException(e,device);
                    }
                }

                curLevel.changeSuppressed = true;
                curLevel.orderSuppressed = false;
                curLevel.updateTimestamp();

                //if currently order supressed --> release
                if (toner.lastLevel != null && toner.lastLevel.orderSuppressed) { //last order supressed
                    toner.isTonerOrdered = false;
                    toner.isPackOrder = false;
                    toner.isTonerChanged = false;
                    toner.isTonerChangeRequested = false;
                    toner.isChangeSupressed = false;
                    toner.isOrderSupressed = false;
                    toner.tonerThreshold = 0;
                    toner.supressedCounter = null;
                    toner.supressedLevel = null;
                }

                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);

                if (doNotify) { //notify if change was supressed first
                    try {
                        AgentManager.getInstance().getEventHandler(agentId).addChangeSuppressed(device, toner, curLevel, curCounter, minClicksPart, minClicksLast, currentClicks, noPreviousOrder);
                    }
                    catch (Exception e) {
                        AgentErrorHandler.handleException(e, device);
                    }
                }
                return;

            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////////////
        //change the supply
        if (lastChange != null && (!device.isDoSuppliesChangeNotification() || lastChange.tonerChangeSend)) {
            toner.tonerChanges.remove(lastChange);
        }

        if (lastInsert != null) {
            if (lastLevel == null) lastLevel = toner.tonerLevels.getMaxLevel();
            lastInsert.setChanged(device,toner,lastLevel,curCounter,agentId);
            lastInsert.manualChange = forced;
            if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {  //Toner Change
                if (SnmpDataInjector.levelDate != null) {
                    lastInsert.tonerchangeDate = SnmpDataInjector.levelDate;
                }
            }
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, lastInsert);

            //update last toner order information
            TonerOrder lastOrder = toner.tonerOrders.getMaxId();
            if (lastOrder != null) { //Info last Toner order
                lastOrder.tonerChanged = true;
                lastOrder.tonerChangedDate = lastInsert.tonerchangeDate;
                lastOrder.tonerChangeId = lastInsert.tonerChangeId;
                lastOrder.tonerChangeSerialNo = toner.tonerSerialNo;
                lastOrder.updateTimestamp();
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, lastOrder);
            }
        }

        //insert new made toner data record
        TonerChange insert = new TonerChange(device,toner,curLevel,curCounter);
        if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
            if (SnmpDataInjector.levelDate != null) {
                insert.tonerInsertDate = SnmpDataInjector.levelDate;
            }
        }
        toner.tonerChanges.addTonerChange(insert);
        toner.tonerChangesCalcBase.addTonerChangeCalcBase(insert,AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getCalcNLastChanges());
        AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, insert);

        //remove all details for next order step if toner change detected
        toner.isTonerOrdered = false;
        toner.isOrderCanceled = false;
        toner.isPackOrder = false;
        toner.isTonerChanged = false;
        toner.isTonerChangeRequested = false;
        toner.isChangeSupressed = false;
        toner.isOrderSupressed = false;
        toner.tonerThreshold = 0;
        toner.supressedCounter = null;
        toner.supressedLevel = null;
        toner.estimatedDays = -99998;

        toner.updateTimestamp();

        //update toner data
        if (curLevel != null) {
            if (curLevel.changeSuppressed || curLevel.orderInitiated) {
                //reset supressed level
                TonerLevel newLevel = new TonerLevel(agentId);
                curLevel.copyTo(newLevel);
                newLevel.levelLifecount = curCounter.lifeCount;
                newLevel.levelMonocount = curCounter.totalMono;
                newLevel.levelColorcount = curCounter.totalColor;
                newLevel.updateCheckDate();
                newLevel.updateLevelDate();
                newLevel.tonerLevelId = 0;
                newLevel.changeSuppressed = false;
                newLevel.orderSuppressed = false;
                newLevel.orderInitiated = false;
                newLevel.tonerSerialNo = toner.tonerSerialNo;
                toner.tonerLevels.clear();
                toner.tonerLevels.add(newLevel);
                toner.lastLevel = curLevel; //archive for order history
                curLevel = newLevel; //change level, now new levels must be filled
            }
            try {
                toner.calculateEstimatedReach(curLevel);
            }
            catch (Exception e) {
                AgentErrorHandler.handleException(e,device);
            }

            curLevel.changeInitiated = true;
            curLevel.manual = forced;
            curLevel.updateTimestamp();
            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);
        }
        if (device != null) {
            if (!hasLevelDrop) { //normal change supply
                log.info("Supply changed for device: " + device.getDeviceLogShort() +
                        " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }
            else {
                log.info("Supply changed because number of level drops: " + toner.tonerThreshold +
                        " for device: " + device.getDeviceLogShort() +
                        " Supply: " + toner.tonerIndex + " - " + toner.tonerDescription);
            }
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerChangeSupressed.getValue(); //reset change blocking flag
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerOrderSupressed.getValue(); //reset order blocking flag
            device.updateTimestamp();
        }
    }


    private int getMinStepsDown(NetworkDevice device, TonerLevel level) {
        int minSteps = minStepsDown;
        if ((device.isManufacturer("RICOH") || device.isManufacturer("NRG"))  && level != null && level.tonerPercentLevel <= 60) {
            minSteps = (100 - level.tonerPercentLevel) / 12;
        }
        return minSteps;
    }

}
