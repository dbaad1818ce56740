/*
 * Turns a batch of process metadata messages into error rows, each linked to a new properties row,
 * and stores them as the admin user. Writing is first tried as one bulk insert, then row by row if
 * that fails. After writing, the services are asked to delete excess processes and errors. A
 * connection failure in the row-by-row path escapes to the caller and skips the deletes.
 */
package com.torneno.expr.server.environment.epex.metadata.kafka;

import com.torneno.expr.server.environment.epex.metadata.ProcessErrorAndProperties;
import com.torneno.expr.server.environment.epex.metadata.ProcessMetadata;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorEntity;
import com.torneno.expr.server.environment.epex.persistence.ProcessErrorService;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesEntity;
import com.torneno.expr.server.environment.epex.persistence.ProcessPropertiesService;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 *   Class used to delegate the calls to the rdbms to persist and clean up the
 * process metadata errors
 *
 * <p>
 *   This class is used by the EPExMetadataKafka consumer to add Errors and properties.
 * </p>
 *
 * @see ProcessErrorAndProperties
 * @see com.torneno.expr.server.environment.epex.metadata.kafka.EPExMetadataKafkaConsumer
 * @see com.torneno.expr.server.environment.epex.EPExConfiguration
 */
public class EPExMetadataKafkaRdbmsHelper {
  private static final Logger LOG = Logger.getLogger(EPExMetadataKafkaRdbmsHelper.class);
  private final ProcessErrorService processErrorService;
  private final ProcessPropertiesService processPropertiesService;

  public EPExMetadataKafkaRdbmsHelper(ProcessErrorService processErrorService, ProcessPropertiesService processPropertiesService) {
    this.processErrorService = processErrorService;
    this.processPropertiesService = processPropertiesService;
  }

  public void persistMetadataToRdbms(List<ProcessMetadata> messages) throws Exception {
    SpringSecurityContextHelper.runAsAdmin(()->{
      List<ProcessErrorEntity> errors = parseMessages(messages);
      writeMetadataToRdbms(errors);

      // Trimming runs only after the writes succeed or are logged; a rethrown transaction failure
      // leaves this step unreached.
      processPropertiesService.deleteExcessProcesses();
      processErrorService.deleteExcessErrors();
    });
  }

  private List<ProcessErrorEntity> parseMessages(List<ProcessMetadata> messages) {
    List<ProcessErrorEntity> errorList = new ArrayList<>();
    for (ProcessMetadata message : messages) {
      // Only messages of type ProcessErrorAndProperties produce rows; any other ProcessMetadata is
      // skipped.
      if (message instanceof ProcessErrorAndProperties) {
        ProcessErrorAndProperties pEnP = (ProcessErrorAndProperties) message;
        ProcessPropertiesEntity processProperties = new ProcessPropertiesEntity(pEnP.processPropertiesMessage);
        ProcessErrorEntity processError = new ProcessErrorEntity(pEnP.processErrorMessage, processProperties);
        // The properties row records when its latest error happened, copied from the error built
        // from the same message.
        processProperties.setRecentErrorTimestampLong(processError.getOccurredTimestampLong());
        errorList.add(processError);
      }
    }
    return errorList;
  }

  private void writeMetadataToRdbms(List<ProcessErrorEntity> errorList) {
    try {
      // If the bulk insert fails for any reason, each entity is written again on its own.
      processErrorService.createAll(errorList);
    } catch (Exception e) {
      // Fall back to writing the errors one by one so a single bad row does not lose the rest
      for (ProcessErrorEntity error : errorList) {
        try {
          processErrorService.create(error);
        } catch (Exception ex) {
          // Losing the database connection aborts the loop and propagates the exception. Other
          // per-row failures are logged and the loop continues, so for three rows where the second
          // breaks a constraint, the first and third are still written.
          if (ex instanceof CannotCreateTransactionException) {
            throw ex;
          }
          LOG.error("Could not write the following error to the database [" + error +
                     "]. Failed due to exception: " + ex.getMessage(), ex);
        }
      }
    }
  }
}
