package components.base.mapper;

// one key/value entry of a marshalled map (see MapType)
public class MapEntry {
    public String key;
    public String value;

    public MapEntry() {
        super();
    }

    public MapEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
