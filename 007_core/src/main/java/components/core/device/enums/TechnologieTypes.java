package components.core.device.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import components.core.locale.ThreadLocalizer;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum TechnologieTypes
{
	unknownTechnologie(-2),
	unset(-1),
    other ( 1), //	A printer technology not listed below
    
	unknown( 2), //	The supplier chose not to identify the engine type
	
    // dry printing
	electrophotographicLED( 3), //	The electrophotographic non-laser page printer technology, incorporating LEDs
	electrophotographicLaser( 4), //	The electrophotographic laser page printer technology
	electrophotographicOther( 5), //	The electrophotographic page printer technology not otherwise specified
	impactMovingHeadDotMatrix9pin( 6), //	The serial or line shaped partial page moving head dot matrix individual column impact printer technology with 9 needles and which can be implemented as a bidirectional head, offering clean speed and resolution scalability, etc
	impactMovingHeadDotMatrix24pin( 7), //	The serial or line shaped partial page moving head dot matrix individual column impact printer technology with 24 needles and which can be implemented as a bidirectional head, offering clean speed and resolution scalability, etc
	impactMovingHeadDotMatrixOther( 8), //	Serial or line shaped partial page moving head dot matrix individual column impact printer technology, other
	impactMovingHeadFullyFormed( 9), //	Serial, fully formed character, impact printer technology
	
	
	impactBand( 10), //in Mehrebenen Verfahren

	impactOther( 11), //	Any other impact printer technology
    // drip printing
	inkjetAqueous( 12), //	The inkjet printer technology using water based inks
	inkjetSolid( 13), //	The inkjet printer technology using ink that is solid at room temperature
	inkjetOther( 14), //	The inkjet printer technology using other ink substances
	pen( 15), //	Pen printer technology
    // thermal
	thermalTransfer( 16), //	The transfer thermal printer technology
	thermalSensitive( 17), //	The kind of printer technology using heat to activate a specially prepared medium
	thermalDiffusion( 18), //	Dye diffusion thermal transfer technology
	thermalOther( 19), //	The thermal printer technology not otherwise specified
	// others
	electroerosion( 20), //	Some kind of electrical printing technology, like electroerosion
	electrostatic( 21), //	Some kind of electrical printing technology
	photographicMicrofiche( 22), //	The silver-based technology photographically producing outputs on microfiche
	photographicImagesetter( 23), //	The silver-based technology photographically producing outputs on film
	photographicOther( 24), //	The silver-based technology photographically producing outputs, other
	ionDeposition( 25), //	The ion printer technology
	eBeam( 26), //	The electron-beam printer technology
	typesetter( 27); //	A direct to print plate technology

    private int value;

    public int getValue()
    {
        return value;
    }

	public String getName()
    {
        return name();
    }

    public String getDisplayValue()
    {
		return ThreadLocalizer.getEnumLocalizer().translate(this);
    }

    TechnologieTypes(int value)
    {
        this.value = value;
    }

    public static TechnologieTypes get(int value)
    {
        for (TechnologieTypes l : values())
        {
            if (l.value == value)
            {
                return l;
            }

        }
        return unknownTechnologie;
     }
}
