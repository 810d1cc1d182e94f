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
import components.core.device.TonerChangeRequest;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.DeviceTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.error.AgentErrorHandler;
import components.core.handler.LogHandler;
import components.core.snmp.injector.SnmpDataInjector;
import components.core.widget.WidgetBroker;
import java.util.logging.Logger;

public class DeviceHandler implements IDeviceHandler
{
    protected String agentId;

    private int lastClickFaktor = 60;
    private int partClickFaktor = 60;
    private int maxDiffClickFaktor = 25;
    private boolean useMaxDiffFaktor = false;
    private boolean useMonoCounters = false;
    private boolean useColorCounters = true;

    private class ClickCalculation
    {
        long lastClicks = 0;

        int lastInsertLevel = 0;
        int changeLevel = 0;
        int insertLevel = 0;
        int curLevel = 0;
        int fillingType = 0;
        int reduceFaktor = 0;

        int lastInsertLevelFactor = 0;
        int insertLevelFactor = 0;

        int baseLastInsertLevel = 0;
        int baseChangeLevel = 0;
        int baseInsertLevel = 0;
        int baseCurLevel = 0;

        int lastDrop = 0;

        int stepsDown = -1;

        long fullSupplyClicks = 0;
        long calculatedClicks = 0;
        long neededClicks = 0;

        public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceFaktor)
        {
            this.lastClicks = lastClicks;

            if (lastInsertLevel != -99999) {
                this.lastInsertLevel = lastInsertLevel;
                baseLastInsertLevel = lastInsertLevel;
            }

            if (curLevel != -99999) {
                this.curLevel = curLevel;
                baseCurLevel = curLevel;
            }

            if (changeLevel != -99999) {
                this.changeLevel = changeLevel;
                baseChangeLevel = changeLevel;
            }

            if (insertLevel != -99999) {
                this.insertLevel = insertLevel;
                baseInsertLevel = insertLevel;
            }

            this.fillingType = fillingType;
            this.reduceFaktor = reduceFaktor;
        }

        public ClickCalculation(long lastClicks, int lastInsertLevel, int changeLevel, int insertLevel, int curLevel, int fillingType, int reduceFaktor, int stepsDown)
        {
            this.lastClicks = lastClicks;

            if (lastInsertLevel != -99999) {
                this.lastInsertLevel = lastInsertLevel;
                baseLastInsertLevel = lastInsertLevel;
            }

            if (curLevel != -99999) {
                this.curLevel = curLevel;
                baseCurLevel = curLevel;
            }

            if (changeLevel != -99999) {
                this.changeLevel = changeLevel;
                baseChangeLevel = changeLevel;
            }

            if (insertLevel != -99999) {
                this.insertLevel = insertLevel;
                baseInsertLevel = insertLevel;
            }

            this.fillingType = fillingType;
            this.reduceFaktor = reduceFaktor;
            this.stepsDown = stepsDown;
        }

        public long calculate()
        {
            // Supplies that get filled report inverted levels
            if (fillingType == FillingTypes.getsFilled.getValue())
            {
                // Calculate standard container level for Fillings
                baseLastInsertLevel = Math.abs(100 - lastInsertLevel);
                baseCurLevel = Math.abs(100 - curLevel);
                baseChangeLevel = Math.abs(100 - changeLevel);
                baseInsertLevel = Math.abs(100 - insertLevel);
            }

            // Lower the change level by one step for supplies with few level steps
            if (baseChangeLevel >= 10 && stepsDown > 0 && stepsDown < 10)
                baseChangeLevel -= 10;

            lastDrop = Math.abs(baseLastInsertLevel - baseChangeLevel);

            // If we had no drop before, use a drop of 1 (99 for getsFilled)
            if (lastDrop == 0) {
                lastDrop = 1;
                if (fillingType == FillingTypes.getsFilled.getValue())
                {
                    lastDrop = 99;
                }                
            }

            lastInsertLevelFactor = getLastInsertlevelFactor(baseLastInsertLevel);
            insertLevelFactor = getInsertlevelFactor(baseInsertLevel);

            // Full supply clicks (100%) without correction by inserted toner level 
            fullSupplyClicks = (long)((float)lastClicks / lastDrop * lastInsertLevelFactor);

            // Insert level correction
            fullSupplyClicks = (long)(fullSupplyClicks / 100f * insertLevelFactor);

            // Calculated Clicks based on inserted toner and current level
            calculatedClicks = (long)(fullSupplyClicks / 100f * Math.abs(baseInsertLevel - baseCurLevel));

            // Reduced clicks for calculation faktor
            neededClicks = (long)(calculatedClicks / 100f * reduceFaktor);

            return neededClicks;
        }

        private int getLastInsertlevelFactor(int insertLevel)
        {
            if (insertLevel <= 5)
                return 5;

            if (insertLevel <= 10)
                return 10;

            if (insertLevel <= 15)
                return 15;

            if (insertLevel <= 20)
                return 50;

            if (insertLevel <= 30)
                return 60;

            if (insertLevel <= 40)
                return 70;

            if (insertLevel <= 50)
                return 80;

            if (insertLevel <= 60)
                return 90;

            return 100;
        }

        private int getInsertlevelFactor(int insertLevel)
        {
            if (insertLevel <= 10)
                return 50;

            if (insertLevel <= 30)
                return 60;

            if (insertLevel <= 50)
                return 70;

            if (insertLevel <= 70)
                return 80;

            if (insertLevel <= 90)
                return 90;

            return 100;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ClickCalculation [lastClicks=");
            builder.append(lastClicks);
            builder.append(", lastInsertLevel=");
            builder.append(lastInsertLevel);
            builder.append(", changeLevel=");
            builder.append(changeLevel);
            builder.append(", insertLevel=");
            builder.append(insertLevel);
            builder.append(", curLevel=");
            builder.append(curLevel);
            builder.append(", fillingType=");
            builder.append(fillingType);
            builder.append(", reduceFaktor=");
            builder.append(reduceFaktor);
            builder.append(", lastInsertLevelFactor=");
            builder.append(lastInsertLevelFactor);
            builder.append(", insertLevelFactor=");
            builder.append(insertLevelFactor);
            builder.append(", baseLastInsertLevel=");
            builder.append(baseLastInsertLevel);
            builder.append(", baseChangeLevel=");
            builder.append(baseChangeLevel);
            builder.append(", baseInsertLevel=");
            builder.append(baseInsertLevel);
            builder.append(", baseCurLevel=");
            builder.append(baseCurLevel);
            builder.append(", lastDrop=");
            builder.append(lastDrop);
            builder.append(", fullSupplyClicks=");
            builder.append(fullSupplyClicks);
            builder.append(", calculatedClicks=");
            builder.append(calculatedClicks);
            builder.append(", neededClicks=");
            builder.append(neededClicks);
            builder.append("]");
            return builder.toString();
        }
    }

    @Override
    public TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean forced, boolean packOrder, DeviceDefinition definition) throws Exception {
        Logger log = LogHandler.getHandler(LogManager.logger).logSnmp;

        if (device.deviceType == DeviceTypes.SCLocalAgent.getValue())
            log =  LogHandler.getHandler(LogManager.logger).logLocalAgent;
        else if (device.extServiceTypes == 5) {
            log =  LogHandler.getHandler(LogManager.logger).logThinAgent;
        }

        return buildTonerOrder(device, toner, forced, packOrder, definition, log);
    }

    private TonerOrder buildTonerOrder(NetworkDevice device, Toner toner, boolean forced, boolean packOrder, DeviceDefinition definition, Logger logger) throws Exception {
        Logger log =  LogHandler.getHandler(LogManager.logger).logSnmp;
        if (logger != null)
            log = logger;

        // Check for discovered device
        if (StringUtils.isNullOrEmpty0(device.deviceId)) {
            return null;
        }

        // Skip inactive devices unless forced
        if (device.inactive && !forced) {
            return null;
        }

        // Get Current Counter
        PrintCounter curCounter = device.printDevice.counters.getMaxCounter();
        if (curCounter == null) {
            log.warning("Skipping order generation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " 
                    + toner.tonerDescription + " --> no valid counters available");
            return null;
        }

        if (curCounter.counterId == 0 && device.printDevice.lastCounter != null)
        {
            curCounter = device.printDevice.lastCounter;
        }

        // Get Current Level
        TonerLevel curLevel = toner.tonerLevels.getMaxLevel();

        // Base last change on last unchanged supply
        TonerChange lastInsert = toner.tonerChanges.getMaxUnChanged();
        TonerChange lastChange = toner.tonerChanges.getMaxChanged();

        // Use empty definition configuration if not available
        if (definition == null)
            definition = new DeviceDefinition();

        //
        // Check order click calculation
        //
        if (lastInsert != null && curCounter != null && AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().isCheckOrderPlausi() && !forced && !packOrder && !toner.isSerialCheckAvailable() && !definition.isNoOrderPlausi() && curCounter.lifeCount != -99999 && curCounter.lifeCount > 0) 
        {
            // Check click counts by last insert
            // Calculate minimum diff clicks for orders from last insert
            SupplyPart part = toner.getPart();
            boolean hasPartClicks = false;
            ClickCalculation clParts = null;

            ClickCalculation clLast = null;

            int partInsertLevel = 100;
            int partChangeLevel = 0;

            long minClicksPart = AgentManager.getInstance().getConfigHandler(agentId).getSnmpConfig().getLevelMinus3MinPages();

            // Supplies that get filled: double minimum pages and invert part levels
            if (toner.tonerFillingType == FillingTypes.getsFilled.getValue()) {
                minClicksPart = minClicksPart * 2;
                partInsertLevel = 0;
                partChangeLevel = 100;
            }

            if (part != null) {
                if (part.supplyPagesReach > 0) {
                    // First calculation Mode based on part pages per supply
                    long supplyRemainder = 0;
                    if (lastChange == null)
                        supplyRemainder = lastInsert.insertLifecount % part.supplyPagesReach;

                    clParts = new ClickCalculation(part.supplyPagesReach - supplyRemainder, partInsertLevel, partChangeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
                    minClicksPart = clParts.calculate();
                    hasPartClicks = true;
                }
                else if (part.supplyPagesReach != -1)
                {
                    TonerUnitTypes unit = TonerUnitTypes.get(toner.tonerUnitType);
                    if (curLevel.tonerMaxLevel > 100 && (unit == TonerUnitTypes.sheets || unit == TonerUnitTypes.impressions )) {
                        // Second calculation Mode based on supply MaxPagesLevel
                        long supplyRemainder = 0;
                        if (lastChange == null)
                            supplyRemainder = lastInsert.insertLifecount % curLevel.tonerMaxLevel;

                        clParts = new ClickCalculation(curLevel.tonerMaxLevel - supplyRemainder, partInsertLevel, partChangeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
                        minClicksPart = clParts.calculate();
                        hasPartClicks = true;
                    }
                }
            
                if (!hasPartClicks) {
                    // Fallback based on configured minimum pages
                    long supplyRemainder = 0;
                    if (lastChange == null)
                        supplyRemainder = lastInsert.insertLifecount % minClicksPart;

                    clParts = new ClickCalculation(minClicksPart - supplyRemainder, partInsertLevel, partChangeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, partClickFaktor);
                    minClicksPart = clParts.calculate();
                }
            }

            // Calculate needed clicks per step out of last change
            boolean isMonoCounter = false;
            boolean isColorCounter = false;
            long minClicksLast = 0;
            if (lastChange != null) {
                if (toner.isMono() && curCounter.totalMono != -99999 && lastChange.changeMonoCount != -99999
                        && lastChange.insertMonoCount != -99999 && lastChange.changeMonoCount > 0 && useMonoCounters) {
                    clLast = new ClickCalculation(lastChange.changeMonoCount - lastChange.insertMonoCount, lastChange.insertLevel, lastChange.changeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
                    minClicksLast = clLast.calculate();
                    isMonoCounter = true;
                }
                else if (toner.isColor() && curCounter.totalColor != -99999 && lastChange.changeColorCount != -99999
                        && lastChange.insertColorCount != -99999 && lastChange.changeColorCount > 0 && useColorCounters) {
                    clLast = new ClickCalculation(lastChange.changeColorCount - lastChange.insertColorCount, lastChange.insertLevel, lastChange.changeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
                    minClicksLast = clLast.calculate();
                    isColorCounter = true;
                }
                else {
                    if (lastChange.insertLifecount == -99999)
                        lastChange.insertLifecount = 0;

                    if (lastChange.changeLifecount != -99999 && lastChange.insertLifecount != -99999 && lastChange.changeLifecount > 0) {
                        clLast = new ClickCalculation(lastChange.changeLifecount - lastChange.insertLifecount, lastChange.insertLevel, lastChange.changeLevel, lastInsert.insertLevel, curLevel.tonerPercentLevel, toner.tonerFillingType, lastClickFaktor, toner.tonerThreshold);
                        minClicksLast = clLast.calculate();
                    }
                }
            }

            // Calculate current clicks after last change
            long currentClicks = 0;
            if (lastChange != null) {
                if (isMonoCounter)
                    currentClicks = curCounter.totalMono - lastChange.changeMonoCount;
                else if (isColorCounter)
                    currentClicks = curCounter.totalColor - lastChange.changeColorCount;
                else {
                    if (lastChange.changeLifecount == -99999)
                        lastChange.changeLifecount = 0;

                    currentClicks = curCounter.lifeCount - lastChange.changeLifecount;
                }
            }
            else {
                if (isMonoCounter)
                    currentClicks = curCounter.totalMono - lastInsert.insertMonoCount;
                else if (isColorCounter)
                    currentClicks = curCounter.totalColor - lastInsert.insertColorCount;
                else {
                    if (lastInsert.insertLifecount == -99999)
                        lastInsert.insertLifecount = 0;

                    currentClicks = curCounter.lifeCount - lastInsert.insertLifecount;
                }
            }

            // Log Calculations for debugging
            try
            {
                log.info("Order Clickcalculation for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex + " - " +
                        toner.tonerDescription + "-> current clicks: " + currentClicks + ", needed part clicks: " + minClicksPart + ", or needed last clicks:" + minClicksLast +
                        ", Level drop steps: " + toner.tonerThreshold);
                
                if (clLast != null)
                    log.info("Order Clickcalculation result: " + clLast.toString());
                if (clParts != null)
                {
                    if (!hasPartClicks && minClicksLast > 0)
                        log.info("Order Partcalculation result (not used): " + clParts.toString());
                    else
                        log.info("Order Partcalculation result: " + clParts.toString());
                }
            }
            catch (Exception ex)
            {
                // ignore
            }
                
            // Without part clicks, use the last clicks if there are any
            if (!hasPartClicks && minClicksLast > 0)
                minClicksPart = minClicksLast;

            if (minClicksLast == 0)
                minClicksLast = minClicksPart;

            if (useMaxDiffFaktor && minClicksLast < (long)(minClicksPart / 100f * (100 - maxDiffClickFaktor)))
                minClicksLast = minClicksPart;

            //
            // Check if needed click count is not reached
            //
            if (currentClicks < minClicksPart && currentClicks < minClicksLast && toner.tonerThreshold < getMinStepsDown(device, curLevel)) {
                boolean doNotify = false;
                if (device != null) {
                    if (packOrder) {
                        log.warning("!!! Supply Packorder suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                                + " - " + toner.tonerDescription + ". Current Clicks: " + currentClicks + " Needed Clicks: " + minClicksPart + "/" + minClicksLast);
                    } else {
                        log.warning("!!! Supply Order suppressed for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                                + " - " + toner.tonerDescription + ". Current Clicks: " + currentClicks + " Needed Clicks: " + minClicksPart + "/" + minClicksLast);
                    }

                    device.trackingWarningFlags |= TrackingWarningFlags.TonerOrderSupressed.getValue();
                    device.updateTimestamp();
                }

                // Set Order Suppressed
                if (!toner.isOrderSupressed)
                    doNotify = true;

                toner.isOrderSupressed = true;
                toner.isChangeSupressed = false;
                toner.isOrderCanceled = false;
                toner.updateTimestamp();

                // Set Level to order suppressed
                curLevel.orderSuppressed = true;
                curLevel.changeSuppressed = false;
                curLevel.updateTimestamp();

                // Persist Level
                AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);

                // Create event if the order was not suppressed before
                if (doNotify) {
                    try
                    {
                        AgentManager.getInstance().getEventHandler(agentId).addOrderSuppressed(device, toner, curLevel, curCounter, minClicksPart, minClicksLast, currentClicks, packOrder);
                    }
                    catch (Exception ex)
                    {
                        AgentErrorHandler.handleException(ex, device);
                    }
                }

                return null;
            }
        }

        TonerOrder tOrder = new TonerOrder();

        // Assign a level id if the level has none yet
        if (curLevel != null && curLevel.tonerLevelId == 0)
            curLevel.tonerLevelId = AgentManager.getInstance().getStoreHandler(agentId).getStore().getIdManager().getTonerLevelId();

        if (!tOrder.prepareTonerOrder(device, toner, curLevel, curCounter)) {
            return null;
        }

        if (SnmpDataInjector.injectorEnabled && device.ipAddress.equals(SnmpDataInjector.emulatorIp)) {
            if (packOrder) {
                if (SnmpDataInjector.orderRunDate != null) {
                    tOrder.tonerOrderDate = SnmpDataInjector.orderRunDate;
                }
            } else {
                if (SnmpDataInjector.levelDate != null) {
                    tOrder.tonerOrderDate = SnmpDataInjector.levelDate;
                }
            }
        }

        // Set Order Infos in Supply, needs persistence
        tOrder.manualOrder = forced;
        tOrder.packOrder = packOrder;
        toner.tonerOrders.addTonerOrder(tOrder);
        AgentManager.getInstance().getStoreHandler(agentId).persistTonerOrder(device, tOrder);

        // Set Order Flag on Supply, needs persistence
        toner.isTonerOrdered = true;
        toner.isPackOrder = packOrder;
        toner.isOrderSupressed = false;
        toner.isOrderCanceled = false;
        toner.isChangeSupressed = false;
        toner.isTonerChanged = false;
        toner.updateTimestamp();

        // Update Toner Change for current order
        // Set OrderID to change data
        TonerChange curInsert = toner.tonerChanges.getMaxUnChanged();
        if (curInsert != null) {
            curInsert.tonerOrderId = tOrder.tonerOrderId;
            curInsert.updateTimestamp();

            AgentManager.getInstance().getStoreHandler(agentId).persistTonerChange(device, curInsert);
        }

        // Update Toner Level Date, Update needs Persistence
        if (curLevel != null) {
            if (curLevel.orderSuppressed || curLevel.changeInitiated) {
                TonerLevel newLevel = new TonerLevel(agentId);
                curLevel.copyTo(newLevel);

                newLevel.levelLifecount = curCounter.lifeCount;
                newLevel.levelMonocount = curCounter.totalMono;
                newLevel.levelColorcount = curCounter.totalColor;
                newLevel.updateCheckDate();
                newLevel.updateLevelDate();

                newLevel.tonerLevelId = 0;
                newLevel.orderSuppressed = false;
                newLevel.changeSuppressed = false;
                newLevel.changeInitiated = false;

                toner.tonerLevels.clear();
                toner.tonerLevels.add(newLevel);
                toner.lastLevel = curLevel;

                curLevel = newLevel;
            }

            curLevel.orderInitiated = true;
            curLevel.manual = forced;
            curLevel.updateTimestamp();

            AgentManager.getInstance().getStoreHandler(agentId).persistTonerLevel(device, toner, curLevel);
        }

        if (device != null) {
            if (!packOrder) {
                log.info("Supply ordered for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                        + " - " + toner.tonerDescription + " with OrderId: " + tOrder.tonerOrderId);
            }
            else {
                log.info("Supply ordered as pack order for device: " + device.getDeviceLogShort() + " Supply: " + toner.tonerIndex 
                        + " - " + toner.tonerDescription + " with OrderId: " + tOrder.tonerOrderId);
            }

            // Remove Toner Warnings
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerChangeSupressed.getValue();
            device.trackingWarningFlags &= ~TrackingWarningFlags.TonerOrderSupressed.getValue();
            device.updateTimestamp();
        }

        // Update supply widget status
        WidgetBroker.setSupplyWidgetStatus1(agentId, device, toner);

        return tOrder;
    }

    @Override
    public void buildTonerChangeRequest(NetworkDevice device, Toner toner) throws Exception
    {
        // Check for discovered device
        if (StringUtils.isNullOrEmpty0(device.deviceId)) {
            return;
        }

        // Get Current Counter
        PrintCounter curCounter = device.printDevice.counters.getMaxCounter();

        // Get Current Level
        TonerLevel curLevel = toner.tonerLevels.getMaxLevel();

        TonerChangeRequest tChangeRequest = new TonerChangeRequest(device, toner, curLevel, curCounter);
        toner.tonerChangeRequests.addTonerChangeRequest(tChangeRequest);
       
        AgentManager.getInstance().getStoreHandler(agentId).persistTonerChangeRequest(device, tChangeRequest);

        // Set to change requested
        toner.isTonerChangeRequested = true;
        toner.forceChangeRequest = false;        
        toner.updateTimestamp();

        AgentManager.getInstance().getStoreHandler(agentId).persistToner(device, toner);
    }
}
