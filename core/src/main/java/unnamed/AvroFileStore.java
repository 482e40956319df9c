/*
 * Stores records of one Avro specific type in Avro container files. read returns the first record,
 * or null when the file is absent. write and writeAll go through openWriter, which creates the
 * file with the schema and the chosen codec when it is missing and otherwise appends to it. Each
 * call opens and closes its own reader or writer, so no stream state is kept between calls.
 * readSchema and schemaOf get a schema from a file or from a generated class.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.avro.Schema;
import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;

/**
 * Provides the ability to store and retrieve Avro records on disk.
 */
@SuppressWarnings("rawtypes") 
public class AvroFileStore<AvroT extends SpecificRecord> {
	
	/**
	 * Takes effect only when openWriter creates a new file; appended files keep their codec.
	 */
	private final boolean deflate;
	
	public AvroFileStore(boolean deflate) {
		this.deflate = deflate;
	}
	
	public AvroFileStore() {
		this(false);
	}
	
    public AvroT read(File file) throws IOException {
    	AvroT record = null;
    	DataFileReader<AvroT> stream = null;
    	ClassLoader cl = getClass().getClassLoader();
    	
    	if (file.exists()) {
	    	// SpecificData is built on this class's loader so generated record classes resolve
	    	// through it; only the first record is read even when the file holds more.
	    	stream = new DataFileReader<AvroT>(file, new SpecificDatumReader<AvroT>(new SpecificData(cl)));
	    	try {
		    	if (stream.hasNext()) {
		    		record = stream.next();
		    	}
	    	} finally {
	    		stream.close();
	    	}
    	}
    	return record;
    }
    
    public void write(File file, AvroT record) throws IOException {
        DataFileWriter<AvroT> stream = openWriter(file, record.getSchema());
        try {
            stream.append(record);
            stream.flush();
        } finally {
        	stream.close();
        }
    }
    
    public void writeAll(File file, List<AvroT> records) throws IOException {
    	// An empty list writes nothing and leaves a missing file uncreated; otherwise every record
    	// is written under the first record's schema.
    	if (!records.isEmpty()) {
	        DataFileWriter<AvroT> stream = openWriter(file, records.get(0).getSchema());
	        try {
	    		for (AvroT record : records) {
	    			stream.append(record);
	    		}
	            stream.flush();
	        } finally {
	        	stream.close();
	        }
    	}
    }
    
    private DataFileWriter<AvroT> openWriter(File file, Schema schema) throws IOException {
        DataFileWriter<AvroT> stream = new DataFileWriter<AvroT>(
                new SpecificDatumWriter<AvroT>());
        if (!file.exists()) {
            if (deflate) {
            	// Level 9 is deflate's highest compression.
            	stream.setCodec(CodecFactory.deflateCodec(9));
            } else {
            	stream.setCodec(CodecFactory.nullCodec());
            }
        	stream.create(schema, file);
        } else {
        	// appendTo keeps the file's existing schema and codec, so the schema argument matters
        	// only for a new file.
        	stream.appendTo(file);
        }
        return stream;
    }
	
	/**
	 * Returns null for a missing file; an unreadable or non-Avro file becomes
	 * IllegalArgumentException, and errors on close are ignored.
	 */
	public static Schema readSchema(File file) {
		Schema schema = null;
		DataFileReader<?> stream = null;

		if (file.exists()) {
			try {
				stream = new DataFileReader<Object>(file, new GenericDatumReader<Object>());
				schema = stream.getSchema();
			} catch (IOException e) {
				throw new IllegalArgumentException("File " + file + " is not valid Avro file");
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException f) {
						
						// ignore
					}
				}
			}
		}
		return schema;
	}
	
    @SuppressWarnings("unchecked")
	public static <AvroT extends SpecificRecord> Schema schemaOf(Class<AvroT> clazz) {
    	
    	/* 
		 * The schema is generated with the default locale set to US; the
		 * previous default locale is restored afterwards.
		 */
    	Locale before = Locale.getDefault();
    	try {
    		// Locale.setDefault is JVM-wide, so other threads also see US while the schema is
    		// built.
    		Locale.setDefault(Locale.US);
    		return SpecificData.get().getSchema(clazz);
    	} finally {
    		Locale.setDefault(before);
    	}
	}

}
