/*
 * Supplies German display text for the enum types imported above by overriding one translate
 * overload per enum type from EnumLocalizer. Each overload is a stateless switch that maps a
 * constant to a fixed string literal. An instance therefore holds no state, can be shared between
 * callers, and returns the same text for the same constant on every call. The compiler picks the
 * overload from the argument's static type, while the German wording comes at runtime from the
 * localizer object the caller holds. A constant that no case names falls to the method's default
 * branch, which returns either an empty string or a generic German "unknown" phrase, depending on
 * the method.
 */
package components.core.locale;

import components.core.contacts.RecipientGroups;
import components.core.device.alerts.AlertHandlingMethods;
import components.core.device.enums.A3CounterMode;
import components.core.device.enums.AlertCodes;
import components.core.device.enums.AlertGroups;
import components.core.device.enums.AlertServerityLevels;
import components.core.device.enums.AlertTrainingLevels;
import components.core.device.enums.CapacityUnitTypes;
import components.core.device.enums.CounterUnitTypes;
import components.core.device.enums.DeliveryOrientationTypes;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.enums.DeviceStatus;
import components.core.device.enums.InputTrayTypes;
import components.core.device.enums.LanguageFamilies;
import components.core.device.enums.OutputTrayTypes;
import components.core.device.enums.PrinterErrorStatus;
import components.core.device.enums.PrinterStatus;
import components.core.device.enums.StackingOrderTypes;
import components.core.device.enums.SupplyEventLevels;
import components.core.device.enums.TechnologieTypes;
import components.core.device.enums.ThresholdTypes;
import components.core.device.enums.TonerUnitTypes;
import components.core.device.enums.TrackingWarningFlags;
import components.core.device.enums.TrayStatus;
import components.core.device.tickets.TicketTypes;
import components.core.netscan.ScanGroupHandling;
import components.core.sync.SyncModes;

/**
 * German subclass of EnumLocalizer that declares no fields and no constructor, so it is built
 * through the implicit no-argument constructor. All of its behaviour is in the translate overrides
 * below.
 */
public class EnumLocalizer_DE extends EnumLocalizer {

  /**
   * Maps a tracking warning flag to a short German label, for example Counters gives
   * "Zählerstände" and NotScanned gives "noch nicht ausgelesen". The toner-related flags (Toners,
   * TonerLevels, TonerLevelsInconsistent, TonerOrderSupressed, TonerChangeSupressed,
   * CoverOpenNoSupplies) use the abbreviation VBM in their text rather than the word Toner, so
   * search for VBM when matching these labels.
   */
  @Override
  public String translate(final TrackingWarningFlags locenum) {
    // Switching on a null enum reference throws NullPointerException before any case is tested, so
    // callers must pass a non-null flag; the same holds for every translate overload in this
    // class.
    switch (locenum) {
      case Alerts:
        return "Warnungen"; // NOI18N
      case Console:
        return "Konsole"; // NOI18N
      case SerialNo:
        return "Seriennummer"; // NOI18N
      case GenericDefinition:
        return "Modelldefinition"; // NOI18N
      case Mac:
        return "MAC Auslesung"; // NOI18N
      case CountersCopies:
        // Non-ASCII letters are written as Unicode escapes, which the Java compiler replaces with
        // the real characters before parsing. The label is therefore right whatever encoding the
        // source file is read with, and new umlauts should be written the same way.
        return "Z\u00e4hler Kopien"; // NOI18N
      case CountersFax:
        return "Z\u00e4hler Fax"; // NOI18N
      case CoverStates:
        return "Status Abdeckungen"; // NOI18N
      case Covers:
        return "Abdeckungen"; // NOI18N
      case Counters:
        return "Z\u00e4hlerst\u00e4nde"; // NOI18N
      case DeviceValidate:
        return "Maschinen Validierung"; // NOI18N
      case Hostname:
        return "Hostnamen Aufl\u00f6sung"; // NOI18N
      case IPResolv:
        return "IP Adressaufl\u00f6sung"; // NOI18N
      case InputTrayLevels:
        return "Level Eingabesch\u00e4chte"; // NOI18N
      case InputTrays:
        return "Eingabesch\u00e4chte"; // NOI18N
      case Manufacturer:
        return "Hersteller"; // NOI18N
      case OutputTrayLevels:
        return "Level Ausgabesch\u00e4chte"; // NOI18N
      case OutputTrays:
        return "Ausgabesch\u00e4chte"; // NOI18N
      case Status:
        return "Status"; // NOI18N
      case Toners:
        return "VBMs"; // NOI18N
      case TonerLevels:
        return "VBM Level"; // NOI18N
      case Model:
        return "Modell"; // NOI18N
      case NetInterface:
        return "Network Interface"; // NOI18N
      case NotScanned:
        return "noch nicht ausgelesen"; // NOI18N
      case NoLicense:
        return "Keine Lizenz verf\u00fcgbar";  // NOI18N
      // Case labels must match the enum constant names exactly, including the lower-case first
      // letter of pendingSet and licenseDeactivated. Renaming a constant in the enum stops this
      // switch from compiling until the label is changed too.
      case pendingSet:
        return "Ausstehende SNMP Set Operationen";  // NOI18N
      case licenseDeactivated:
        return "Lizenzbenutzung deaktiviert";  // NOI18N
      case TonerLevelsInconsistent:
        return "VBM Level verworfen (Inkonsistenz)"; // NOI18N
      case TonerOrderSupressed:
        return "VBM Bestellung unterdr\u00fcckt (zu wenig Seiten)"; // NOI18N
      case TonerChangeSupressed:
        return "VBM Wechsel unterdr\u00fcckt (zu wenig Seiten)"; // NOI18N
      case CoverOpenNoSupplies:
        return "Abdeckung/T\u00fcr offen. VBM Abfragen \u00fcbersprungen"; // NOI18N
      // An unlisted flag yields an empty string rather than a fallback phrase, so it shows up as a
      // blank cell or label instead of an error text.
      default:
        return "";
    }
  }

  /**
   * Maps the printer's operating status to German, for example idle gives "Ruhemodus" and warmup
   * gives "Aufwärmen". Unlike the tracking flags, this method has a non-empty fallback.
   */
  @Override
  public String translate(final PrinterStatus locenum) {
    switch (locenum) {
      case idle:
        return "Ruhemodus"; // NOI18N
      case offline:
        return "Offline";   // NOI18N
      case other:
        return "Anderer";   // NOI18N
      case printing:
        return "Druckt";    // NOI18N
      // The listed unknown constant returns "Unbekannt", while the default branch returns
      // "unbekannter Status". A user can therefore tell a status the device reported as unknown
      // from a constant this switch does not list.
      case unknown:
        return "Unbekannt"; // NOI18N
      case unset:
        return "nicht gesetzt"; // NOI18N
      case warmup:
        return "Aufw\u00e4rmen"; // NOI18N
      case sleeping:
        return "Schlafen"; // NOI18N
      case waiting:
        return "Warten"; // NOI18N
      case callErrorIssued:
        return "Service/Operator Call error"; // NOI18N
      default:
        return "unbekannter Status"; // NOI18N
    }
  }

  /**
   * Translates the three threshold kinds that have cases; any other constant reads as "unbekannter
   * Schwellwert" rather than blank.
   */
  @Override
  public String translate(final ThresholdTypes locenum) {
    switch (locenum) {
      case supplyOrder:
        return "Bestell Schwellwert";           // NOI18N
      // supplyOrderPack reuses the supplyOrder wording with the prefix "Beipack", so a change to
      // the order-threshold wording should be applied to both labels.
      case supplyOrderPack:
        return "Beipack Bestell Schwellwert";   // NOI18N
      case changeRequest:
        return "Wechsel Schwellwert";           // NOI18N
      default:
        return "unbekannter Schwellwert";       // NOI18N
    }
  }

  /**
   * Maps contact recipient groups to German. For example, managers gives "Betreuer" and
   * suppliersManagers gives "Lieferanten + Betreuer", which is built from the two single-group
   * words. An unlisted group returns an empty string.
   */
  @Override
  public String translate(final RecipientGroups locenum) {
    switch (locenum) {
      case all:
        return "Alle";                          // NOI18N
      case managers:
        return "Betreuer";                      // NOI18N
      case suppliers:
        return "Lieferanten";                   // NOI18N
      case suppliersManagers:
        return "Lieferanten + Betreuer";        // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps the unit of a toner or supply level to German. For example, sheets gives "Blätter" and
   * percent gives "Prozent". A few constants return English words or the constant's own spelling
   * as their text.
   */
  @Override
  public String translate(final TonerUnitTypes locenum) {
    switch (locenum) {
      case sheets:
        return "Bl\u00e4tter";          // NOI18N
      case micrometers:
        return "Mikrometer";            // NOI18N
      case percent:
        return "Prozent";               // NOI18N
      case hours:
        return "Stunden";               // NOI18N
      case items:
        return "Items";                 // NOI18N
      // unknown gives "unbekannt" while the default branch gives "unbekannte Mengeneinheit". The
      // two texts keep a reported unknown unit apart from a constant that has no case here.
      case unknown:
        return "unbekannt";             // NOI18N
      case feet:
        return "Feet";                  // NOI18N
      case meters:
        return "Meter";                 // NOI18N
      case tenThousandthsOfInches:
        return "10.000. inch";          // NOI18N
      case hundrethsOfFluidOunces:
        return "hundrethsOfFluidOunces";  // NOI18N
      case impressions:
        return "Drucke";                // NOI18N
      case tenthsOfGrams:
        return "10tel Gramm";           // NOI18N
      case tenthsOfMilliliters:
        return "10. Millimeter";        // NOI18N
      case thousandthsOfOunces:
        return "thousandthsOfOunces";   // NOI18N
      case unset:
        return "nicht gesetzt";         // NOI18N
      case other:
        return "andere";                // NOI18N
      // interpolated is the one entry in this switch that is not a physical unit. It still goes
      // through the same lookup and returns "Interpoliert".
      case interpolated:
        return "Interpoliert";
      default:
        return "unbekannte Mengeneinheit";  // NOI18N
    }
  }

  /**
   * Maps input tray types to German, for example sheetFeedManual gives "manueller
   * Einzelblatteinzug".
   */
  @Override
  public String translate(final InputTrayTypes locenum) {
    switch (locenum) {
      case other:
        return "Andere";                                // NOI18N
      case sheetFeedAutoRemovableTray:
        return "automatischer Einzelblatteinzug";       // NOI18N
      case sheetFeedAutoNonRemovableTray:
        return "automatischer Einzelblatteinzug, fest"; // NOI18N
      case sheetFeedManual:
        return "manueller Einzelblatteinzug";           // NOI18N
      case continuousRoll:
        return "Endlospapier";                          // NOI18N
      case continuousFanFold:
        return "gefaltetes Endlospapier";               // NOI18N
      // The unknown constant and the default branch return the same "unbekannter Einzug". A caller
      // that needs to tell them apart must compare the enum value, not the returned text.
      case unknown:
        return "unbekannter Einzug";                    // NOI18N
      case unset:
        return "nicht gesetzt";                         // NOI18N
      default:
        return "unbekannter Einzug";             // NOI18N
    }
  }

  /**
   * Maps output tray types to German. continuousFanFold gives "gefaltetes Endlospapier", the same
   * text as the input tray of that kind, so the label alone does not show whether a tray is an
   * input or an output.
   */
  @Override
  public String translate(final OutputTrayTypes locenum) {
    switch (locenum) {
      case continuousFanFold:
        return "gefaltetes Endlospapier";       // NOI18N
      case mailBox:
        return "Mailbox";                       // NOI18N
      case other:
        return "Andere";                        // NOI18N
      case removableBin:
        return "herausnehmbarer Auffangbeh\u00e4lter";  // NOI18N
      case unRemovableBin:
        return "fester Auffangbeh\u00e4lter";   // NOI18N
      case continuousRollDevice:
        return "Endlospapier";                  // NOI18N
      // As with input trays, unknown and the default branch share "unbekannte Ausgabe", so the
      // text cannot tell them apart.
      case unknown:
        return "unbekannte Ausgabe";            // NOI18N
      case unset:
        return "nicht gesetzt";                 // NOI18N
      default:
        return "unbekannte Ausgabe";             // NOI18N
    }
  }

  /**
   * Maps tray status to German phrases that combine availability with its reason. For example,
   * availableBusy gives "verfügbar und belegt" and unavailableOnRequest gives "nicht verfügbar
   * durch Anforderung".
   */
  @Override
  public String translate(final TrayStatus locenum) {
    switch (locenum) {
      case availableActive:
        return "verf\u00fcgbar und aktiv";              // NOI18N
      case unavailableBroken:
        return "nicht verf\u00fcgbar durch St\u00f6rung"; // NOI18N
      case availableBusy:
        return "verf\u00fcgbar und belegt";             // NOI18N
      // criticalAlerts returns "kritischer Fehler", the same text that
      // AlertServerityLevels.critical gets further down, so a shared wording change has to touch
      // both methods.
      case criticalAlerts:
        return "kritischer Fehler";                     // NOI18N
      case availableIdle:
        return "verf\u00fcgbar und frei";               // NOI18N
      case nonCriticalAlerts:
        return "unkritischer Fehler";                   // NOI18N
      case offline:
        return "offline";                               // NOI18N
      case unavailableOnRequest:
        return "nicht verf\u00fcgbar durch Anforderung"; // NOI18N
      case availableStandby:
        return "verf\u00fcgbar und im Standby";         // NOI18N
      case unknown:
        return "unbekannt";                             // NOI18N
      case unset:
        return "nicht gesetzt";                         // NOI18N
    // empty returns an empty string while unlisted constants return "unbekannt". A blank tray
    // status therefore comes only from this constant, not from a missing case.
    case empty:
        return "";                                      // NOI18N
      default:
        return "unbekannt";                             // NOI18N
    }
  }

  /**
   * Maps capacity units to German. items gives "Einheiten" here, while the toner unit method gives
   * "Items" for its constant of the same name, because each enum keeps its own labels.
   */
  @Override
  public String translate(final CapacityUnitTypes locenum) {
    switch (locenum) {
      case sheets:
        return "Bl\u00e4tter";      // NOI18N
      case micrometers:
        return "Mikrometer";        // NOI18N
      case percent:
        return "Prozent";           // NOI18N
      case items:
        return "Einheiten";         // NOI18N
      case feet:
        return "Fu\u00df";          // NOI18N
      case meters:
        return "Meter";             // NOI18N
      case tenThousandthsOfInches:
        return "10.000. inch";      // NOI18N
      case unknown:
        return "unbkannt";          // NOI18N
      case other:
        return "andere";            // NOI18N
      // unknownCapacityUnit and the default branch return the same "unbekannte Einheit", while
      // unknown returns a different text, so only the last of the three is distinguishable by its
      // label.
      case unknownCapacityUnit:
        return "unbekannte Einheit";  // NOI18N
      case unset:
        return "nicht gesetzt";     // NOI18N
      default:
        return "unbekannte Einheit";  // NOI18N
    }
  }

  /**
   * Maps the delivery orientation of an output tray. Both real orientations keep English labels,
   * unset gives "nicht gesetzt", and every other constant gives "unbekannte Ausgabe".
   */
  @Override
  public String translate(final DeliveryOrientationTypes locenum) {
    switch (locenum) {
      case faceDown:
        return "Face Down"; // NOI18N
      case faceUp:
        return "Face Up";   // NOI18N
      case unset:
        return "nicht gesetzt";
      // The fallback text is identical to the one used for unknown output trays, so the string
      // alone does not reveal which enum produced it.
      default:
        return "unbekannte Ausgabe";
    }
  }

  /**
   * Maps stacking order to German. For example, firstToLast gives "Erste als letzte", and unknown
   * gives the same "unbekannte Stapelausgabe" as the default branch.
   */
  @Override
  public String translate(final StackingOrderTypes locenum) {
    switch (locenum) {
      case firstToLast:
        return "Erste als letzte";        // NOI18N
      case lastToFirst:
        return "Letzte als Erste";        // NOI18N
      case unknown:
        return "unbekannte Stapelausgabe";  // NOI18N
      case unset:
        return "nicht gesetzt";
      default:
        return "unbekannte Stapelausgabe";
    }
  }

  /**
   * Maps the units of page and usage counters to German. Several labels (Blätter, Mikrometer,
   * Meter, 10.000. inch, Drucke) also appear in the toner and capacity unit methods, so a wording
   * change for one unit must be repeated in each method that lists it.
   */
  @Override
  public String translate(final CounterUnitTypes locenum) {
    switch (locenum) {
      case sheets:
        return "Bl\u00e4tter";      // NOI18N
      case micrometers:
        return "Mikrometer";        // NOI18N
      case characters:
        return "Zeichen";           // NOI18N
      case feet:
        return "Fu\u00df";          // NOI18N
      case hours:
        return "Stunden";           // NOI18N
      case meters:
        return "Meter";             // NOI18N
      case tenThousandthsOfInches:
        return "10.000. inch";      // NOI18N
      case lines:
        return "Zeilen";            // NOI18N
      // dotRow gives "Punktzeilen" and lines gives "Zeilen". The counter units thus include
      // text-oriented measures that the capacity unit switch does not list.
      case dotRow:
        return "Punktzeilen";       // NOI18N
      case impressions:
        return "Drucke";            // NOI18N
      case unknown:
        return "unbekannt";         // NOI18N
      case other:
        return "Andere";            // NOI18N
      case unset:
        return "nicht gesetzt";
      default:
        return "unbekannte Mengeneinheit";
    }
  }

  /**
   * Maps the marking technology of a device to German or English labels. For example,
   * electrophotographicLaser gives "Laser Drucker" and impactMovingHeadDotMatrix24pin gives "24
   * Nadeldrucker". A constant without a case gives "unbekannte Technologie".
   */
  @Override
  public String translate(final TechnologieTypes locenum) {
    switch (locenum) {
      case other:
        return "Andere";                  // NOI18N
      case eBeam:
        return "eBeam";                   // NOI18N
      case electrophotographicOther:
        return "Electrophotographic Other";   // NOI18N
      case electrophotographicLED:
        return "LED Drucker";                 // NOI18N
      case electrophotographicLaser:
        return "Laser Drucker";               // NOI18N
      case electrostatic:
        return "Electrostatic";               // NOI18N
      case impactOther:
        return "anderer Anschlagsdrucker";    // NOI18N
      case impactBand:
        return "Band Anschlagsdrucker";       // NOI18N
      // The dot-matrix entries put the pin count from the constant name at the start of the label,
      // so 9pin becomes "9 Nadeldrucker" and 24pin becomes "24 Nadeldrucker".
      case impactMovingHeadDotMatrix9pin:
        return "9 Nadeldrucker";              // NOI18N
      case impactMovingHeadDotMatrix24pin:
        return "24 Nadeldrucker";             // NOI18N
      case impactMovingHeadFullyFormed:
        return "Typenraddrucker";             // NOI18N
      case impactMovingHeadDotMatrixOther:
        return "Nadeldrucker";                // NOI18N
      case thermalDiffusion:
        return "Thermal Diffusion";           // NOI18N
      case thermalOther:
        return "Thermal Drucker";             // NOI18N
      case thermalTransfer:
        return "Thermo Transfer Drucker";     // NOI18N
      case thermalSensitive:
        return "Thermal Sensitive";           // NOI18N
      case typesetter:
        return "Schriftsetzer";               // NOI18N
      case inkjetAqueous:
        return "Tintenstrahldrucker";         // NOI18N
      case inkjetOther:
        return "anderer Tintendrucker";       // NOI18N
      case inkjetSolid:
        return "Festtintendrucker";           // NOI18N
      case ionDeposition:
        return "Ionen Drucker";               // NOI18N
      case pen:
        return "Stift";                       // NOI18N
      case electroerosion:
        return "Erosionsdrucker";             // NOI18N
      case photographicOther:
        return "Anderer Photographischer Drucker";    // NOI18N
      case photographicImagesetter:
        return "Photographic Imagesetter";            // NOI18N
      case photographicMicrofiche:
        return "Photographischer Microfiche Drucker"; // NOI18N
      case unknown:
        return "unbekannt";         // NOI18N
      case unset:
        return "nicht gesetzt";
      default:
        return "unbekannte Technologie";
    }
  }

  /**
   * Maps printer language families to display names. Most cases return the acronym from the
   * constant name without its lang prefix, sometimes with a space added, for example langCALS1
   * gives "CALS 1" and langPCLXL gives "PCL XL". Only a few entries, such as langAutomatic giving
   * "Automatisch", are real translations.
   */
  @Override
  public String translate(final LanguageFamilies locenum) {
    switch (locenum) {
      case other:
        return "andere";            // NOI18N
      case unknown:
        return "unbekannt";         // NOI18N
      case langART:
        return "ART";               // NOI18N
      case langAutomatic:
        return "Automatisch";       // NOI18N
      case langC4:
        return "C4";                // NOI18N
      case langCALS1:
        return "CALS 1";            // NOI18N
      case langCALS2:
        return "CALS 2";            // NOI18N
      case langCCITT:
        return "CCITT";             // NOI18N
      case langCGM:
        return "CGM";               // NOI18N
      case langCPAP:
        return "CPAP";              // NOI18N
      case langCaPSL:
        return "Ca PSL";            // NOI18N
      case langCodeV:
        return "Code V";            // NOI18N
      case langDDIF:
        return "DDIF";              // NOI18N
      case langDOC:
        return "DOC";               // NOI18N
      case langDSCDSE:
        return "DSCDSE";            // NOI18N
      case langDecPPL:
        return "Dec PPL";           // NOI18N
      case langDiagnostic:
        return "Diagnostic";        // NOI18N
      case langEXCL:
        return "EXCL";              // NOI18N
      case langEpson:
        return "Epson";             // NOI18N
      case langEscapeP:
        return "Escape P";          // NOI18N
      case langFujitsu:
        return "Fujitsu";           // NOI18N
      case langHPGL:
        return "HPGL";              // NOI18N
      case langIDP:
        return "IDP";               // NOI18N
      case langIGP:
        return "IGP";               // NOI18N
      case langIPDS:
        return "IPDS";              // NOI18N
      case langISO6429:
        return "ISO 6429";          // NOI18N
      case langIntermecIPL:
        return "Intermec IPL";      // NOI18N
      case langInterpress:
        return "Interpress";        // NOI18N
      case langJPEG:
        return "JPEG";              // NOI18N
      case langLCDS:
        return "LCDS";              // NOI18N
      case langLIPS:
        return "LIPS";              // NOI18N
      case langLN03:
        return "LN03";              // NOI18N
      case langLineData:
        return "Line Data";         // NOI18N
      case langLinePrinter:
        return "Line Printer";      // NOI18N
      case langMODCA:
        return "MODCA";             // NOI18N
      case langNEC201PL:
        return "NEC 201 PL";        // NOI18N
      case langNIRS:
        return "NIRS";              // NOI18N
      case langNPAP:
        return "NPAP";              // NOI18N
      case langNPDL:
        return "NPDL";              // NOI18N
      case langPCL:
        return "PCL";               // NOI18N
      case langPCLXL:
        return "PCL XL";            // NOI18N
      case langPDF:
        return "PDF";               // NOI18N
      case langPDS:
        return "PDS";               // NOI18N
      case langPJL:
        return "PJL";               // NOI18N
      case langPPDS:
        return "PPDS";              // NOI18N
      // langPS is spelled out as "Postscript", and langPSPrinter adds the word Printer, so the two
      // constants stay distinguishable in a list.
      case langPS:
        return "Postscript";        // NOI18N
      case langPSPrinter:
        return "Postscript Printer";  // NOI18N
      case langPages:
        return "Pages";             // NOI18N
      case langPinwriter:
        return "Pinwriter";         // NOI18N
      case langPrescribe:
        return "Prescribe";         // NOI18N
      case langQUIC:
        return "QUIC";              // NOI18N
      case langREGIS:
        return "REGIS";             // NOI18N
      case langRPDL:
        return "RPDL";              // NOI18N
      case langSCS:
        return "SCS";               // NOI18N
      case langSPDL:
        return "SPDL";              // NOI18N
      case langSimpleText:
        return "Simple Text";       // NOI18N
      case langTEK4014:
        return "TEK 4014";          // NOI18N
      case langTIFF:
        return "TIFF";              // NOI18N
      case langTIPSI:
        return "TIP SI";            // NOI18N
      case langUBIDirectProtocol:
        return "UBI Direct Protocol"; // NOI18N
      case langUBIFingerprint:
        return "UBI Fingerprint";   // NOI18N
      case langWPS:
        return "WPS";               // NOI18N
      case langXES:
        return "XES";               // NOI18N
      case langXJCL:
        return "XJCL";              // NOI18N
      case langimPress:
        return "imPress";           // NOI18N
      // unkownLanguageFamily and the default branch return the same text, so the label cannot show
      // whether the device reported an unknown family or the constant simply has no case.
      case unkownLanguageFamily:
        return "unbekannte Sprachfamilie";   // NOI18N
      default:
        return "unbekannte Sprachfamilie";   // NOI18N
    }
  }

  /**
   * Maps alert codes to German messages and is the largest switch in the class. Cover, door,
   * subunit, marker, input, output, media path and interpreter codes each get a wording of their
   * own. For example, jam gives "Papierstau" and markerTonerAlmostEmpty gives "Toner fast leer".
   */
  @Override
  public String translate(final AlertCodes locenum) {
    switch (locenum) {
      case other:
        return "andere";                    // NOI18N
      case unknown:
        return "Unbekannt";                 // NOI18N
      case coverOpen:
        return "Abdeckung offen";           // NOI18N
      case coverClosed:
        return "Abdeckung geschlossen";     // NOI18N
      case interlockOpen:
        return "Verriegelung offen";        // NOI18N
      case interlockClosed:
        return "Verriegelung geschlossen";  // NOI18N
      // doorOpen gives "Klappe offen", the same text as PrinterErrorStatus.doorOpen. A door alert
      // and a door error status therefore look alike on screen, although they come from different
      // enums.
      case doorOpen:
        return "Klappe offen";              // NOI18N
      case doorClosed:
        return "Klappe geschlossen";        // NOI18N
      case powerUp:
        return "Starten";                   // NOI18N
      case powerDown:
        return "Herunterfahren";            // NOI18N
      case printerNMSReset:
        return "NMS Reset";                 // NOI18N
      case printerManualReset:
        return "manueller Reset der Druckeinheit";  // NOI18N
      case printerReadyToPrint:
        return "Bereit";                    // NOI18N
      case jam:
        return "Papierstau";                // NOI18N
      // The subunit cases share the word "Untereinheit", followed by the condition. For example,
      // subunitAlmostFull gives "Untereinheit fast voll" and subunitFull gives "Untereinheit
      // voll", so almost and reached states can be told apart by the word "fast".
      case subunitMissing:
        return "Untereinheit fehlt";        // NOI18N
      case subunitLifeAlmostOver:
        return "Lebensende Untereinheit fast erreicht"; // NOI18N
      case subunitLifeOver:
        return "Lebensende Untereinheit erreicht";    // NOI18N
      case subunitAlmostEmpty:
        return "Untereinheit fast leer";      // NOI18N
      case subunitAlmostFull:
        return "Untereinheit fast voll";      // NOI18N
      case subunitEmpty:
        return "Untereinheit leer";           // NOI18N
      case subunitFull:
        return "Untereinheit voll";           // NOI18N
      case subunitNearLimit:
        return "Untereinheit nahe am Limit";  // NOI18N
      case subunitAtLimit:
        return "Untereinheit am Limit";       // NOI18N
      case subunitOpened:
        return "Untereinheit offen";          // NOI18N
      case subunitClosed:
        return "Untereinheit geschlossen";    // NOI18N
      case subunitTurnedOn:
        return "Untereinheit eingeschaltet";  // NOI18N
      case subunitTurnedOff:
        return "Untereinheit abgeschaltet";   // NOI18N
      case subunitOffline:
        return "Untereinheit offline";        // NOI18N
      case subunitPowerSaver:
        return "Untereinheit Standby";        // NOI18N
      case subunitWarmingUp:
        return "Untereinheit w\u00e4rmt auf"; // NOI18N
      case subunitAdded:
        return "Untereinheit hinzugef\u00fcgt";          // NOI18N
      case subunitRemoved:
        return "Untereinheit entfernt";       // NOI18N
      case subunitResourceAdded:
        return "Untereinheit Resource hinzugef\u00fcgt"; // NOI18N
      case subunitResourceRemoved:
        return "Untereinheit Resource entfernt";      // NOI18N
      case subunitMemoryExhausted:
        return "Speicher Untereinheit verbraucht";    // NOI18N
      case subunitOverTemperature:
        return "Untereinheit \u00fcberhitzt";         // NOI18N
      case subunitUnderTemperature:
        return "Untereinheit unter Temperatur";       // NOI18N
      case subunitTimingFailure:
        return "Untereinheit Timing Fehlfunktion";    // NOI18N
      case subunitThermistorFailure:
        return "Untereinheit Thermostat Fehlfunktion";      // NOI18N
      case subunitMotorFailure:
        return "Motorfehler in Untereinheit";         // NOI18N
      case subunitRecoverableFailure:
        return "Untereinheit behebbarer Fehlfunktion";      // NOI18N
      case subunitUnrecoverableFailure:
        return "Untereinheit nicht behebbarer Fehler";      // NOI18N
      case subunitRecoverableStorageError:
        return "Untereinheit behebbarer Speicherfehler";    // NOI18N
      case subunitUnrecoverableStorageError:
        return "Untereinheit nicht behebbarer Speicherfehler";  // NOI18N
      // Marker cases name the physical part in German, such as the developer, the drum
      // ("Belichtungstrommel") or the fuser heater ("Heizung"), instead of repeating the generic
      // subunit wording.
      case markerDeveloperAlmostEmpty:
        return "Entwickler fast leer";        // NOI18N
      case markerDeveloperEmpty:
        return "Entwickler leer";             // NOI18N
      case markerOpcLifeAlmostOver:
        return "Lebensende Belichtungstrommel fast erreicht"; // NOI18N
      case markerOpcLifeOver:
        return "Lebensende Belichtungstrommel erreicht";      // NOI18N
      case markerFuserOverTemperature:
        return "Heizung \u00fcberhitzt";      // NOI18N
      case markerFuserUnderTemperature:
        return "Heizung zu kalt";             // NOI18N
      case markerTonerCartridgeMissing:
        return "Tonerkartusche fehlt";        // NOI18N
      case markerWasteTonerReceptacleAlmostFull:
        return "Rest Tonerbeh\u00e4lter fast voll"; // NOI18N
      case inputMediaChangeRequest:
        return "warten auf Papierwechsel ";               // NOI18N
      case inputMediaSupplyLow:
        return "Papierzufuhr fast leer";                  // NOI18N
      case inputMediaSupplyEmpty:
        return "Papierzufuhr leer";                       // NOI18N
      case inputMediaColorChange:
        return "Papierfarbe gewechselt";                  // NOI18N
      case inputMediaTypeChange:
        return "Papiersorte gewechselt";                  // NOI18N
      case inputMediaFormPartsChange:
        return "Formular gewechselt";                     // NOI18N
      case inputMediaSizeChange:
        return "Papierformat gewechselt";                 // NOI18N
      case inputManualInputRequest:
        return "warte auf manuelle Papierzufuhr";         // NOI18N
      case inputMediaTrayMissing:
        return "Papierfach fehlt";                        // NOI18N
      case inputMediaWeightChange:
        return "Papiergewicht gewechselt";                // NOI18N
      case markerWasteTonerReceptacleFull:
        return "Rest Tonerbeh\u00e4lter voll";            // NOI18N
      case markerWasteInkReceptacleAlmostFull:
        return "Rest Tintenbeh\u00e4lter fast voll";      // NOI18N
      case markerWasteInkReceptacleFull:
        return "Rest Tintenbeh\u00e4lter  voll";          // NOI18N
      case markerAdjustingPrintQuality:
        return "Druckquallit\u00e4t justiert";            // NOI18N
      case markerPrintRibbonEmpty:
        return "Farbband leer";                           // NOI18N
      case markerPrintRibbonAlmostEmpty:
        return "Farbband fast leer";                      // NOI18N
      case markerTonerEmpty:
        return "Toner leer";                              // NOI18N
      case markerTonerAlmostEmpty:
        return "Toner fast leer";                         // NOI18N
      case mediaPathMediaTrayFull:
        return "Medienpfad voll";                         // NOI18N
      case mediaPathMediaTrayMissing:
        return "Medienpfad fehlt";                        // NOI18N
      case mediaPathMediaTrayAlmostFull:
        return "Medienpfad fast voll";                    // NOI18N
      case mediaPathCannotDuplexMediaSelected:
        return "Duplexeinheit kann nicht gew\u00e4hlt werden";    // NOI18N
      case interpreterMemoryIncrease:
        return "Interpreter Speicher hinzugef\u00fcgt";               // NOI18N
      case interpreterMemoryDecrease:
        return "Interpreter Speicher entfernt";               // NOI18N
      case interpreterCartridgeAdded:
        return "Interpretermodule hinzugef\u00fcgt";          // NOI18N
      case interpreterCartridgeDeleted:
        return "Interpretermodule entfernt";                  // NOI18N
      case interpreterResourceAdded:
        return "Interpreter Resource hinzugef\u00fcgt";       // NOI18N
      case interpreterResourceDeleted:
        return "Interpreter Resource gel\u00f6scht";                  // NOI18N
      case interpreterComplexPageEncountered:
        return "Interpreter zu complexe Seite";               // NOI18N
      case interpreterResourceUnavailable:
        return "Interpreter Resource nicht verf\u00fcgbar";           // NOI18N
      case inputCannotFeedSizeSelected:
        return "Ung\u00fcltiges Papierformat gew\u00e4hlt";   // NOI18N
      case inputTrayPositionFailure:
        return "Papierzufuhr Positionierungsfehler";      // NOI18N
      case inputTrayElevationFailure:
        return "Papierzufuhr Transportfehler";            // NOI18N
      case outputMediaTrayMissing:
        return "Ausgabefach fehlt";                       // NOI18N
      case outputMediaTrayAlmostFull:
        return "Ausgabefach fast voll";                   // NOI18N
      case outputMediaTrayFull:
        return "Ausgabefach voll";                        // NOI18N
      case outputMailboxSelectFailure:
        return "Fehler bei Wahl der Mailbox";             // NOI18N
      case alertRemovalOfBinaryChangeEntry:
        return "Alert entfernt";                          // NOI18N
      case markerFuserThermistorFailure:
        return "Heizungsthermostat defekt";               // NOI18N
      case markerFuserTimingFailure:
        return "Heizungstiming Fehler";                   // NOI18N
      case markerInkEmpty:
        return "Tinte leer";                              // NOI18N
      case markerInkAlmostEmpty:
        return "Tinte fast leer";                         // NOI18N
      case configurationChange:
        return "Konfiguration ge\u00e4ndert";             // NOI18N
      case unknownCode:
        return "Unbekannter Fehlercode";                  // NOI18N
      case unset:
        return "nicht gesetzt";                           // NOI18N
      // manualTicket here gives "manuelle Störmeldung", while TicketTypes.manualTicket gives
      // "manuelles Ticket". Constants with the same name in different enums are labelled
      // independently.
      case manualTicket:
        return "manuelle St\u00f6rmeldung";                           // NOI18N
      // An alert code without a case returns an empty string. In contrast, unknownCode and unset
      // have explicit German texts, so a blank message means only that a case is missing here.
      default:
        return "";
    }
  }

  /**
   * Maps how an alert is handled. ignore gives "ignorieren", store gives "merken", and storeHide
   * gives "merken, nicht zeigen", which states that the alert is kept but not shown. Any other
   * constant returns an empty string.
   */
  @Override
  public String translate(final AlertHandlingMethods locenum) {
    switch (locenum) {
      case ignore:
        return "ignorieren";        // NOI18N
      case store:
        return "merken";            // NOI18N
      case storeHide:
        return "merken, nicht zeigen";  // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps alert groups to German. For example, finDevice gives "Finisher" and
   * hostResourcesMIBDeviceTable gives "MIB Geräte Tabelle". unknownGroup has its own text, and any
   * constant without a case returns an empty string.
   */
  @Override
  public String translate(final AlertGroups locenum) {
    switch (locenum) {
      case other:
        return "Andere";                            // NOI18N
      case localization:
        return "Lokalization";                      // NOI18N
      case consoleLights:
        return "Konsolenbeleuchtung";               // NOI18N
      case alert:
        return "Fehler";                            // NOI18N
      case cover:
        return "Abdeckung";                         // NOI18N
      case input:
        return "Eingabe";                           // NOI18N
      case output:
        return "Ausgabe";                           // NOI18N
      case marker:
        return "Marker";                            // NOI18N
      case markerSupplies:
        return "Marker Zubeh\u00f6r";               // NOI18N
      case markerColorant:
        return "Marker Farbstoff";                  // NOI18N
      case mediaPath:
        return "Medien Transport";                  // NOI18N
      case channel:
        return "Kanal";                             // NOI18N
      case interpreter:
        return "Interpreter";                       // NOI18N
      case consoleDisplayBuffer:
        return "Konsole Display Buffer";            // NOI18N
      case finDevice:
        return "Finisher";                          // NOI18N
      case finSupply:
        return "Finisher Zubeh\u00f6r";             // NOI18N
      case finSupplyMediaInput:
        return "Finisher Medieneinzug";             // NOI18N
      case finAttribute:
        return "Finisher Attribute";                // NOI18N
      case hostResourcesMIBStorageTable:
        return "MIB Speicher Tabelle";              // NOI18N
      case hostResourcesMIBDeviceTable:
        return "MIB Ger\u00e4te Tabelle";           // NOI18N
      case generalPrinter:
        return "Drucker generell";                  // NOI18N
      case unknownGroup:
        return "unbekannte Gruppe";                 // NOI18N
      case unset:
        return "nicht gesetzt";
      default:
        return "";
    }
  }

  /**
   * Maps alert severity to German. For example, critical gives "kritischer Fehler" and warning
   * gives "Warnung". warningBinaryChangeEvent returns its English name, and an unlisted level
   * returns an empty string.
   */
  @Override
  public String translate(final AlertServerityLevels locenum) {
    switch (locenum) {
      case critical:
        return "kritischer Fehler";         // NOI18N
      case other:
        return "andere";                    // NOI18N
      case unknownServerityLevel:
        return "unbekannter Level";         // NOI18N
      case unset:
        return "nicht gesetzt";             // NOI18N
      case warning:
        return "Warnung";                   // NOI18N
      case warningBinaryChangeEvent:
        return "BinaryChangeEvent";         // NOI18N
      // ignoreLevel gives "Level ignorieren", the same text as AlertTrainingLevels.ignoreLevel, so
      // both enums show identical wording for their ignore option.
      case ignoreLevel:
        return "Level ignorieren";
      default:
        return "";
    }
  }

  /**
   * Maps the training level that an alert asks of the person handling it. For example, trained
   * gives "Trainiert" and noInterventionRequired gives "keine Intervention nötig". An unlisted
   * constant returns an empty string.
   */
  @Override
  public String translate(final AlertTrainingLevels locenum) {
    switch (locenum) {
      case other:
        return "Andere";                    // NOI18N
      case unknown:
        return "unbekannt";                 // NOI18N
      case trained:
        return "Trainiert";                 // NOI18N
      case untrained:
        return "Untrainiert";               // NOI18N
      // fieldService gives "Service benötigt", the same text as
      // PrinterErrorStatus.serviceRequested, so a search by label finds entries from both enums.
      case fieldService:
        return "Service ben\u00f6tigt";     // NOI18N
      case management:
        return "Management";                // NOI18N
      case noInterventionRequired:
        return "keine Intervention n\u00f6tig"; // NOI18N
      case unknownTrainingLevel:
        return "unbekannter Training Level";  // NOI18N
      case unset:
        return "nicht gesetzt";             // NOI18N
      case ignoreLevel:
        return "Level ignorieren";
      default:
        return "";
    }
  }
  
  /**
   * Maps the printer's error status bits to short German phrases. For example, jammed gives
   * "blockiert/verklemmt" and lowToner gives "wenig Toner". An unlisted value returns an empty
   * string.
   */
  @Override
  public String translate(final PrinterErrorStatus locenum) {
    switch(locenum) {
      case jammed:
        return "blockiert/verklemmt";       // NOI18N
      case doorOpen:
        return "Klappe offen";              // NOI18N
      case offline:
        return "offline";                   // NOI18N
      case serviceRequested:
        return "Service ben\u00f6tigt";     // NOI18N
      // noPaper and lowPaper differ only in their first word, as do noToner and lowToner, so empty
      // and low states stay distinguishable in the label.
      case noPaper:
        return "kein Papier";               // NOI18N
      case lowPaper:
        return "wenig Papier";              // NOI18N
      case noToner:
        return "kein Toner";                // NOI18N
      case unknown:
        return "unbekannt";                 // NOI18N
      case unset:
        return "nicht gesetzt";             // NOI18N
      case lowToner:
        return "wenig Toner";               // NOI18N
      case unknownErrorStatus:
        return "unbekannter Fehlerstatus";  // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps device status to German. For example, running gives "läuft", reachable gives "Erreichbar"
   * and notReachable gives "nicht Erreichbar". A constant without a case returns an empty string.
   */
  @Override
  public String translate(final DeviceStatus locenum) {
    switch (locenum) {
      case running:
        return "l\u00e4uft";        // NOI18N
      case warning:
        return "Warnung";           // NOI18N
      case unknown:
        return "unbekannt";         // NOI18N
      case testing:
        return "testen";            // NOI18N
      case down:
        return "down";              // NOI18N
      case offline:
        return "offline";           // NOI18N
      case unset:
        return "nicht gesetzt";     // NOI18N
      case reachable:
        return "Erreichbar";        // NOI18N
      case notReachable:
        return "nicht Erreichbar";  // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps synchronisation modes. HTTP and HTTPS are labelled with the protocol name plus
   * "Verbindung", eMail keeps its spelling, and disabled gives "deaktiviert". Any other mode
   * returns an empty string.
   */
  @Override
  public String translate(final SyncModes locenum) {
    switch (locenum) {
      case disabled:
        return "deaktiviert";       // NOI18N
      case HTTP:
        return "HTTP Verbindung";   // NOI18N
      case HTTPS:
        return "HTTPS Verbindung";  // NOI18N
      case eMail:
        return "eMail";           // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps device contract types to German. For example, clicks gives "Klickvertrag", foreign gives
   * "Fremdbetreut" and manual gives "manuelle Belieferung". Any other constant returns an empty
   * string.
   */
  @Override
  public String translate(final DeviceContractTypes locenum) {
    switch (locenum) {
      case none:
        return "keine";         // NOI18N
      case clicks:
        return "Klickvertrag";  // NOI18N
      case supplies:
        return "Patronenvertrag"; // NOI18N
      case purchase:
        return "Abnahmevertrag";  // NOI18N
      case invoicing:
        return "Berechnen";       // NOI18N
      case direct:
        return "Direktvertrag";   // NOI18N
      case foreign:
        return "Fremdbetreut";    // NOI18N
      case manual:
        return "manuelle Belieferung";  // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps ticket types. alertTicket keeps an English label, manualTicket gives "manuelles Ticket",
   * and unknownTicketType gives "unbekannter Tickettyp". An unlisted type returns an empty string.
   */
  @Override
  public String translate(final TicketTypes locenum) {
    switch (locenum) {
      case alertTicket:
        return "Alert Ticket";        // NOI18N
      case manualTicket:
        return "manuelles Ticket";    // NOI18N
      case unknownTicketType:
        return "unbekannter Tickettyp"; // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps supply event levels, whose labels describe widening sets: none gives "keine", colorants
   * covers only toner and ink, colorantsOther covers all supplies except waste containers, and
   * colorantsOtherWaste covers all supplies. Any other constant returns an empty string.
   */
  @Override
  public String translate(final SupplyEventLevels locenum) {
    switch (locenum) {
      case none:
        return "keine";         // NOI18N
      case colorants:
        return "nur Toner und Tinten"; // NOI18N
      case colorantsOther:
        return "alle VBMs ohne Auffangbeh\u00e4lter";   // NOI18N
      case colorantsOtherWaste:
        return "alle Verbrauchsmaterialien"; // NOI18N
      default:
        return "";
    }
  }
  
    /**
     * Maps how a network scan adds found devices. For example, addManaged gives "als managed
     * aufnehmen" and createManufacturerGroup gives "automatisch Herstellergruppe anlegen". An
     * unlisted option returns an empty string.
     */
    @Override
  public String translate(final ScanGroupHandling locenum) {
    switch(locenum) {
      case addManaged:
        return "als managed aufnehmen";         // NOI18N
      case addUnmanaged:
        return "als unmanaged aufnehmen";       // NOI18N
      case ignore:
        return "ignorieren und nicht aufnehmen"; // NOI18N
      case createManufacturerGroup:
        return "automatisch Herstellergruppe anlegen";      // NOI18N
      default:
        return "";
    }
  }

  /**
   * Maps A3CounterMode values. unknown gives "unbekannt", doubleCount gives "doppelt" and
   * singleCount gives "einzeln". Any other constant returns an empty string, like most methods
   * that end with an empty default.
   */
  @Override
  public String translate(final A3CounterMode locenum) {
    switch(locenum) {
      case unknown:
        return "unbekannt";       // NOI18N
      case  doubleCount:
        return "doppelt";        // NOI18N
      case singleCount:
        return "einzeln";        // NOI18N
      default:
        return "";
    }
  }
  
}
