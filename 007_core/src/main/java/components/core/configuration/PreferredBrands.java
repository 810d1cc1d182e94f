/*
 * Keeps a list of manufacturers with their preferred brands, seeded with one entry, and joins the
 * preferred brands into one semicolon-terminated string.
 */
package components.core.configuration;

import components.common.configuration.ConfigBase;
import components.core.device.definition.ManufacturerBrands;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PreferredBrands extends ConfigBase
{
    protected int currentVersion()
    {
        return 0;
    }

    public List<ManufacturerBrands> manufacturers = new ArrayList<ManufacturerBrands>();

    public PreferredBrands()
    {
        // Default entry present in every new instance; loaded data may add to or replace it.
        ManufacturerBrands m = new ManufacturerBrands("Konica Minolta", "DEVELOP");

        manufacturers.add(m);
    }

    public String getPreffered()
    {
        String preffered = "";

        // Each brand is followed by a semicolon. Example: brands "A" and "B" give "A;B;", and an
        // empty list gives "".
        for(ManufacturerBrands m: manufacturers)
        {
            preffered += m.preferredBrand+";";
        }

        return preffered;
    }
}
